/*
 * Acts as the browser plugin entry point and builds the local side of the system. The constructor
 * logs the version, gets the local port from native code, creates the ControlApplication and the
 * Registrar, and stores itself as the shared instance. connect() then creates the
 * LocalApplications and CentralServer and gives each of the four objects references to the others.
 * startApplication and the audio check call into native code, and addScript hands a JavaScript
 * object to the Registrar.
 */
package mellatix.tango.structures;

import netscape.javascript.JSObject;
import netscape.plugin.Plugin;
import netscape.security.PrivilegeManager;

import mellatix.tango.TAgent;
import mellatix.tango.test.Log;

public class LocalBase extends Plugin
{
    private static final String CL = "LocalBase";
    private String serverHost;
    private int serverPort;
    private int localPort;
    private ControlApplication ca;
    public Registrar reg;
    private static LocalBase localBase = null;

    /**
     * A -1 port from native code aborts construction with an Error. A failure while setting up the
     * log is only printed, so construction carries on. Assigning localBase at the end makes later
     * getLocalBase() calls return this instance.
     */
    public LocalBase() {
        System.out.println(TAgent.getVersionDescription());
        try {
            Log.init(3);
            Log.out.println("LocalBase: TANGO Interactive Plugin, " + getPluginVersion(), 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        localPort = getLocalPort();
        if (localPort == -1)
            throw new Error("localPort=-1");
        ca = new ControlApplication();
        reg = new Registrar(localPort, this, ca);
        localBase = this;

    }
    
    public static LocalBase getLocalBase() {
          if (localBase == null) localBase = new LocalBase();
          return localBase;
    }

    public void init() {
        Log.out.println("LocalBase.init()", 2);
    }

    /**
     * Clears ca and reg, so connect() and addScript() need a live instance that has not been
     * destroyed.
     */
    public void destroy() {
        Log.out.println("LocalBase.destroy()", 2);
        ca.terminated();
        ca = null;
        reg = null;
    }


    /**
     * The wiring must finish before any message flows: ControlApplication, CentralServer and
     * LocalApplications each keep the others they are given here.
     */
    public synchronized void connect()
    {
        Log.out.println("LocalBase.connect()", 2);
        PrivilegeManager.enablePrivilege("30Capabilities");
        LocalApplications lapps = new LocalApplications();
        reg.initAssociations(lapps);
        CentralServer cs = new CentralServer();
        ca.initAssociations(this, cs, lapps, reg);
        cs.initAssociations(ca, lapps);
        lapps.initAssociations(ca, cs);

        Log.out.println("LocalBase.connect(): end", 2);
    }

    public synchronized void startApplication(String type,
                                              int aid,
                                              int sid,
                                              int at,
                                              int localPort) {
        runApplication(type, aid, sid, at, localPort);
    }

    public ScriptHandle addScript(JSObject script, String staid, String ssid, String satypes)
    {
        return reg.registerScript(script, staid, ssid, satypes);
    }

    private native int runApplication(String type,
                                      int aid,
                                      int sid,
                                      int at,
                                      int localPort);

    private native String getServerHost();

    private native int getServerPort();

    private native int getLocalPort();

    private native int audioAvailable();

    /**
     * Reports true when no plugin instance exists yet; otherwise the native call must return
     * exactly 1.
     */
    public static boolean isAudioAvailable() {
        if (localBase == null) return true;
        return (localBase.audioAvailable() == 1);
    }

    public static String getPluginVersion() {
        return TAgent.getVersion();
    }
}
