/*
 * Connects the browser plugin to native functions and to the Tango Java objects. The constructor
 * gets the local port from native code, rejects -1, and builds a ControlApplication and a
 * Registrar on that port. It stores itself statically so getLocalBase reuses one instance.
 * connect, called afterwards, wires LocalApplications, CentralServer, ControlApplication and
 * Registrar to each other. destroy terminates the control application and drops its references.
 */
package mellatix.tango.structures;

import java.util.StringTokenizer;

import netscape.javascript.JSObject;
import netscape.plugin.Plugin;
import netscape.security.PrivilegeManager;

import mellatix.tango.test.Log;

/** 
 * Interface between Tango Java classes and native functions. 
 */

public class LocalBase extends Plugin {

    private static final String CL = "LocalBase";

    private static String compilationDate = "*Build: Fri Oct  9 14:09:10 EDT 1998*";
    private String serverHost;
    private int serverPort;
    private int localPort;
    private ControlApplication ca;
    public Registrar reg;
    private static LocalBase localBase = null;

    public LocalBase () {
	// Splitting on "*" makes the first token the text between the asterisks, which is what gets
	// logged.
	StringTokenizer st = new StringTokenizer(compilationDate, "*");

	// A logging setup failure is only printed, and construction continues.
	try {
	    Log.init(3);

            Log.out.println("LocalBase: TANGO Interactive Plugin, " +
			    st.nextToken(), 0);
	} catch (Exception e) {
	    e.printStackTrace();
	}

        localPort    = getLocalPort();

       	// Native code returns -1 when no port is available, and the Error stops construction
       	// before any Registrar exists.
       	if (localPort == -1) {
            String msg = "localPort=-1";
	    throw new Error(msg);
       	}

	ca = new ControlApplication();
	reg = new Registrar(localPort, this, ca);

	// This is assigned last, so the static field only ever holds a fully built instance.
	localBase = this;
    }

    public static LocalBase getLocalBase() {
        if (localBase == null) localBase = new LocalBase();
        return localBase;
    }

    public static String getPluginVersion() {
        return "1.03";
    }

    public void init() {
	final String CM = "init()";

	Log.out.println(CL+"."+CM, 2);
    }

    public void destroy() {
	final String CM = "destroy()";

	Log.out.println(CL+"."+CM, 2);

	ca.terminated();
	ca = null;
	reg = null;
    }
    
    public synchronized void connect() {
	final String CM = "connect()";

	Log.out.println(CL+"."+CM, 2);

	PrivilegeManager.enablePrivilege("30Capabilities");
	LocalApplications la = new LocalApplications();
	reg.initAssociations(la);

	CentralServer cs = new CentralServer();

	ca.initAssociations(this, cs, la, reg);
        
	cs.initAssociations(ca, la);

	la.initAssociations(ca, cs);

	Log.out.println(CL+"."+CM+": end", 2);
    }
    
    // Interface with the javascript

    public synchronized void startApplication(String type, int aid,
					      int sid, int at, int localPort)
    {
	// The localPort argument passed here is the caller's value, not the field.
	runApplication(type, aid, sid, at, localPort);
    }

    public ScriptHandle addScript(JSObject script,
				  String staid, String ssid,
				  String satypes) {
        return reg.registerScript(script, staid, ssid, satypes);
    }
    
    // Native methods
    
    private native int runApplication(String type,
				      int aid, int sid, int at, int localPort);
    private native String getServerHost(); // not used
    private native int getServerPort(); // not used
    private native int getLocalPort();
}
