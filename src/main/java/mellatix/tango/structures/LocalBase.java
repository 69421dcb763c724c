/*
 * Netscape plug-in that creates the control application and registrar, keeps a static instance for
 * getLocalBase, and starts native applications through native methods. The constructor reads the
 * local port from native code and throws an Error if it is -1. connect() joins LocalApplications,
 * CentralServer, the control application and the registrar, and must run before any connection
 * call. destroy() ends the control application and clears the static instance.
 */
package mellatix.tango.structures;

import netscape.javascript.JSObject;
import netscape.plugin.Plugin;
import netscape.security.PrivilegeManager;

import mellatix.tango.TAgent;
import mellatix.tango.test.Log;

/**
	Core class of the tango plugin; starts local applications through native code.
*/

public class LocalBase extends Plugin {
	
	private final static String CL = "LocalBase";
	
	private String serverHost;
	private int    serverPort;
	private int    localPort;
	
	private ControlApplication ca;
	public Registrar reg;
	/**
	 * The constructor sets this; getLocalBase creates an instance if there is none yet.
	 */
	private static LocalBase localBase = null;
	
	public LocalBase() {
		System.out.println(TAgent.getVersionDescription());
		try {
			Log.init(0);
			Log.out.println("LocalBase: TANGO Interactive Plugin, " + getPluginVersion(), 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
		localPort = getLocalPort();
		// Without a local port the registrar cannot listen, so construction stops here.
		if (localPort == -1) throw new Error("localPort=-1");
		
		ca = new ControlApplication();
		reg = new Registrar(localPort, this, ca);
		localBase = this;
	}
	
	public JSObject getWindow() {
		if(ca != null)
			return ca.getJSWindow();
		else {
			return null;
		}
	}
	
	/**
		Associates with main application
	*/
	public void initAssociations(String host, int sport, int lport) {
		this.serverHost = host;
		this.serverPort = sport;
		this.localPort  = lport;
		// This rebuilds the control application or registrar if destroy() cleared them.
		// ControlApplication.openConnection calls it with local port 8000.
		if (ca == null) ca = new ControlApplication();
		if (reg == null) reg = new Registrar(lport, this, ca);
	}
	
	public static LocalBase getLocalBase() {
		if (localBase == null) { localBase = new LocalBase(); }
		return localBase;
	}
	
	/**
		Plugin callback
	*/
	public void init() {
		Log.out.println("LocalBase.init()", 2);
	}
	
	/**
		Plugin callback
		
		ControlApplication is closed
	*/
	public void destroy() {
		Log.out.println("LocalBase.destroy()", 2);
		// The control application is terminated before the references are dropped, so that it can
		// log out and stop its loop.
		ca.terminated();
		ca = null;
		reg = null;
		// A destroyed plug-in is no longer the local base that static callers get.
		if (localBase == this) localBase = null;
	}
	
	/**
		Connects the control application, central server
		and local applications with each other.
	*/
	public synchronized void connect() {
		Log.out.println("LocalBase.connect()", 2);
		// The native privilege is requested before the parts that use it are created.
		PrivilegeManager.enablePrivilege("30Capabilities");
		LocalApplications a = new LocalApplications();
		reg.initAssociations(a);
		CentralServer cs = new CentralServer();
		// Each part gets references to the others, so the control application can route messages
		// between them.
		ca.initAssociations(this, cs, a, reg);
		cs.initAssociations(ca, a);
		a.initAssociations(ca, cs);
		Log.out.println("LocalBase.connect(): end", 2);
	}
	//

	/**
		Starts a native application
	*/
	public synchronized void startApplication(String type, int aid, int sid, int at, int localPort) {
		runApplication(type, aid, sid, at, localPort);
	}
	//

	// SCRIPT HANDLERS
	public ScriptHandle addScript(JSObject script, String staid, String ssid, String satypes) {
		return reg.registerScript(script, staid, ssid, satypes);
	}
	
	private native int runApplication(String type, int aid, int sid, int at, int localPort);
	
	private native String getApplicationPathN();
	public  String  getApplicationPath() { return getApplicationPathN(); } 
	
	private native String getServerHost();
	
	private native int getServerPort();
	
	private native int getLocalPort();
	
	private native int audioAvailable();
	
	public static boolean isAudioAvailable() {
		// With no local base, audio is reported as available; otherwise only a native result of 1
		// means true.
		if(localBase == null)
			return true;
		else {
			int audio = localBase.audioAvailable();
			return (audio == 1 ? true : false);
		}
	}
	
	public static String getPluginVersion() { return TAgent.getVersion(); }
	
}
