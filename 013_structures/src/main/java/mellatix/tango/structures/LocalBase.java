/*
 * Acts as a plugin-side hub: the constructor logs a build banner, gets a local port from native
 * code, creates the ControlApplication and Registrar, and records itself as the shared static
 * instance. connect() then builds LocalApplications and CentralServer and wires all four objects
 * to each other, so it must run after construction and before those links are used. Scripts are
 * registered through the Registrar, applications are launched through native code, and destroy()
 * tells the ControlApplication it has terminated and drops both references.
 */
package mellatix.tango.structures;

import java.util.StringTokenizer;

import netscape.javascript.JSObject;
import netscape.plugin.Plugin;
import netscape.security.PrivilegeManager;

import mellatix.tango.test.Log;


public class LocalBase extends Plugin 
{  
	private static final String CL = "LocalBase";
    private static String compilationDate = "*Build: Tue Apr 20 17:46:32 EDT 1999*";
	

   
    private String serverHost;
    private int serverPort; 
    private int localPort;
    private ControlApplication ca;
    public Registrar reg;
    private static LocalBase localBase = null;


    public LocalBase() 
    {
        // Splitting on "*" makes the first token the text between the asterisks, and that text is
        // what the banner prints.
        StringTokenizer st = new StringTokenizer(compilationDate, "*");
        try 
        {
            // A failure while setting up the log or printing the banner is only printed, and
            // construction continues.
            Log.init(3);
            Log.out.println("LocalBase: " + "TANGO Interactive Plugin, " + st.nextToken(), 0);
        } catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        this.localPort = getLocalPort();
        // A native port of -1 aborts construction with an Error, so the instance is never recorded
        // in the static field.
        if (localPort == -1)
        {
            throw new Error("localPort=-1");
        }
        this.ca = new ControlApplication(); 
        this.reg = new Registrar(localPort, this, this.ca);
        LocalBase.localBase = this;
    }
	
    public static LocalBase getLocalBase()
    {
        // An instance is built here only if none exists yet, but the constructor also stores
        // itself, so any later direct construction replaces the held instance.
        if (localBase == null)
        {
            localBase = new LocalBase();
        }
        return localBase;
    }

    
    public void init() 
    {
        Log.out.println("LocalBase.init()", 2);
    }

    public void destroy() 
    {
        Log.out.println("LocalBase.destroy()", 2);
        
    	ca.terminated();
    	
    	ca = null;
        reg = null;
    }

    public synchronized void connect() 
    {
        Log.out.println("LocalBase.connect()",2);
      
        
        PrivilegeManager.enablePrivilege("30Capabilities");
        LocalApplications localApplications = new LocalApplications();  
        reg.initAssociations(localApplications);
		CentralServer centralServer = new CentralServer();  
		ca.initAssociations(this, centralServer, localApplications, reg);
		centralServer.initAssociations(ca, localApplications); 
		localApplications.initAssociations(ca, centralServer);
		
		Log.out.println("LocalBase.connect(): end", 2);
    }

    public synchronized void startApplication(String type, int aid, int sid, int at, int localPort) 
    {
        runApplication(type, aid, sid, at, localPort);
    }

    public ScriptHandle addScript(JSObject script, String staid, String ssid, String satypes) 
    {
        return reg.registerScript(script, staid, ssid, satypes);
    }

    
    
    private native int runApplication(String type, int aid, int sid, int at, int localPort);
    
    private native String getServerHost();
    
    private native int getServerPort();
    
    private native int getLocalPort();

    private native int audioAvailable();

    public static boolean isAudioAvailable()
    {
        boolean bResult;
        // With no instance yet, audio is reported as available without asking native code;
        // otherwise only a native result of exactly 1 counts as available.
        if (localBase == null)
            bResult = true;
        else
        	bResult = (localBase.audioAvailable() == 1);
        return bResult;
    }

   
    public static String getPluginVersion()
    {
    	return "2.0.0.2";
    }
    
}
