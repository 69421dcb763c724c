/*
 * Acts as a browser plug-in object that sets up the local side of a session with help from native
 * methods. The constructor starts logging, gets a local port from native code, builds a
 * ControlApplication and a Registrar on that port, and then records itself as the static instance
 * that getLocalBase returns. connect must run after construction. It builds LocalApplications and
 * CentralServer and links them with the control application and the registrar. Scripts are
 * registered through the Registrar, applications are started by native code, and destroy ends the
 * control application and clears the static slot.
 */
package mellatix.tango.structures;

import netscape.javascript.JSObject;
import netscape.plugin.Plugin;
import netscape.security.PrivilegeManager;

import mellatix.tango.test.Log;

public class LocalBase extends Plugin
{
   private final static String CL = "LocalBase";
   private static String compilationDate = "*Build: Fri Jul 30 16:32:50 EDT 1999*";
   private String serverHost;
   private int serverPort;
   private int localPort;
   private ControlApplication ca;
   public Registrar reg;
   private static LocalBase localBase = null;

   public LocalBase()
   {
     System.out.println(CL+": TANGO Interactive v. " + getPluginVersion() + " " + compilationDate);
     try
     {
       Log.init(3);
       Log.out.println(CL+": TANGO Interactive Plugin, " + getPluginVersion(), 0);
     } catch (Exception e) { e.printStackTrace(); }

     // A native result of -1 stops construction with an Error, so no components are built and the
     // static instance is not set.
     localPort = getLocalPort();
     if (localPort == -1)
     {
       throw new Error("localPort=-1");
     }

     ca = new ControlApplication();
     reg = new Registrar(localPort, this, ca);

     // The instance is recorded only after its components exist, and any plug-in built later takes
     // over this slot.
     localBase = this;
   }

   public static LocalBase getLocalBase()
   {
     if (localBase == null)
       localBase = new LocalBase(); 
     return localBase;
   }

   public void init()
   {
       Log.out.println("LocalBase.init()", 2);
   }
  
   public void destroy()
   {
       Log.out.println("LocalBase.destroy()", 2);
       // connect and addScript rely on reg, so they must not be called once destroy has cleared
       // it.
       ca.terminated();

       ca = null;
       reg = null;
       // A destroyed plug-in is no longer the local base that static callers get.
       if (localBase == this) localBase = null;
   }

   /**
    * Synchronized on the same lock as startApplication, so no application starts while the
    * components are still being linked.
    */
   synchronized public void connect()
   {
     Log.out.println("LocalBase.connect()", 2);
     netscape.security.PrivilegeManager.enablePrivilege("30Capabilities");

     // The registrar gets LocalApplications first, then the other three components are each given
     // the others so any of them can reach the rest.
     LocalApplications la = new LocalApplications();
     reg.initAssociations(la);

     CentralServer cs = new CentralServer();
     ca.initAssociations(this, cs, la, reg);
     cs.initAssociations(ca, la);
     la.initAssociations(ca, cs);

     Log.out.println("LocalBase.connect(): end", 2);
   }

   synchronized public void startApplication(String type, int aid, int sid, int at, int localPort)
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

    static public boolean isAudioAvailable()
    {
      int s;
      // With no instance yet, audio is reported as available; otherwise only a native result of
      // exactly 1 counts.
      if (localBase == null) return true;

      s = localBase.audioAvailable();
      return (s == 1);
    }

    static public String getPluginVersion()
    {
        return "2.0.2.2";
    }

}
