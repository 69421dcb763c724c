package mellatix.tango.structures;

import netscape.javascript.JSObject;
import netscape.plugin.Plugin;

import mellatix.tango.test.Log;

/**
 * Class called from the browser using java script.
 */  

public class LocalBase extends Plugin
{

	/**
	 * Name of this class. Used in Log messages.
	 */
	private final static String CL = "LocalBase";

	/**
	 * Compilation date.
	 */
	private static String compilationDate = "*Build: Tue Jul 27 11:19:22 EDT 1999*";

	/**
	 * Name of actual server to which a connection was established. 
	 */
	private String serverHost;
	  
	/**
	 * Number of actual server's port to which a connection was established.
	 */
	private int serverPort;

	/**
	 * Number of local port to which a connection was established.
	 */
	private int localPort;
	
	/**
	 * Reference to CA
	 */
	private ControlApplication ca;
	
	/**
	 * Java script registering interface
	 */
	public Registrar reg;

	private static LocalBase localBase = null;

	/**
	 * Lazy creation. Since the constructor also assigns localBase, the most recently constructed
	 * instance is the one returned.
	 */
	public static LocalBase getLocalBase() {
		if (LocalBase.localBase == null) 
			LocalBase.localBase = new LocalBase();
		return LocalBase.localBase;
	}
		
	/**
	  * Constructor.
	  */
	public LocalBase()
	{
		System.out.println("LocalBase: TANGO Interactive v. "+getPluginVersion()+" "+compilationDate);
		try {
	  		// A logging failure is printed and construction continues.
	  		Log.init(3);
	  		Log.out.println(CL + ": TANGO Interactive Plugin, " + getPluginVersion(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.localPort = this.getLocalPort();
		// Construction is aborted before ca and reg exist, so localBase is not assigned.
		if (this.localPort == -1) throw new Error("localPort=-1");	  //crash the plugin! while Appl-isn't initalized!
		this.ca = new ControlApplication();
		this.reg = new Registrar(this.localPort, this, ca);
		// This is assigned last, so isAudioAvailable calls native code only on a fully built
		// instance.
		LocalBase.localBase = this;
	}


	/**
	 * Start-up function called from CA. The 
	 * actual connection may be opened later.
	 */
	public void init() {
		Log.out.println(CL + ".init()", 2);
	}
			
	/**
	 * Destrctor- terminating function called by Browser OR LocalApplication
	 */
	public void destroy() {
		Log.out.println(CL + ".destroy()", 2);
		// ca is told first while still referenced. After this, connect and addScript fail because
		// reg is null.
		this.ca.terminated();
		this.ca = null;
		this.reg = null;
	}

	/**
	 * Creates the local applications and central server entities
	 * and associates them with the CA.
	 */
	public synchronized void connect() {
		Log.out.println(CL + ".connect()", 2);
    	netscape.security.PrivilegeManager.enablePrivilege("30Capabilities");
		// The order matters: reg needs apps, and ca is given every entity before cs and apps get
		// their back-references to ca.
		LocalApplications apps = new LocalApplications();
		this.reg.initAssociations(apps);
		CentralServer cs = new CentralServer();
		this.ca.initAssociations(this, cs, apps, this.reg);
		cs.initAssociations(ca, apps);
		apps.initAssociations(ca, cs);
		Log.out.println(CL + ".connect(): end", 2);
	}

	/**
	 * Invokes function runApplication() from native code.
	 */
	public synchronized void startApplication(String type,
		int aid, int sid, int at, 
                int localPort)
	{
		runApplication(type, aid, sid, 
			at, localPort);
	}

	/**
	 * Registers new handled script (window).
	 */
	public ScriptHandle addScript(JSObject script, String staid, 
        	String ssid, String satypes) {
		return this.reg.registerScript(script, staid, ssid, satypes);
	}

	private native int      runApplication(String type,
					       int aid, int sid,
					       int at, int localPort);

	/**
	 * Returns the Server host name.
	 */
  	private native String   getServerHost();

	/**
	 * Returns the Server port number.
	 * @return int serverPort
	 */
  	private native int      getServerPort();

  	/**
   	 * Returns the local port number.
   	 */
  	private native int      getLocalPort();

  	private native int	 audioAvailable();

  	public static boolean isAudioAvailable(){
      if (localBase == null) {
      	// With no instance yet, audio is reported as available.
      	return true;
      } else {
      	// Only a native result of 1 counts as available.
      	return localBase.audioAvailable() == 1;
      }
  	}



  	public static String getPluginVersion(){
  		return "2.0.2.1";
  	}
}
