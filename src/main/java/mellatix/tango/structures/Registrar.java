package mellatix.tango.structures;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

import mellatix.tango.consts.Const;
import mellatix.tango.interfaces.AppletBaseInterf;
import mellatix.tango.interfaces.ControlAppletBaseInterf;
import mellatix.tango.test.Log;
import mellatix.tango.threads.AcceptThread;
import mellatix.tango.threads.AppThreadIn;
import mellatix.tango.threads.AppThreadOut;

/**
 * This class represents the Registrar. It keeps the ServerSocket 
 * for accepting connections from other Agents, it spawns some new 
 * threads... To receive another connections. Whenever a new 
 * application is created, it should be registered by the 
 * Registrar.
 *
 */

public class Registrar {


    /* console logging */

    private static final String CL        = "Registrar";
    private LocalApplications apps        = null;
    private ControlApplication ca;
    private AcceptThread accth;
    private LocalBase lb;
    /**
     * First port to try. initSocket advances it to the port actually bound, and end() resets it to
     * 0.
     */
    private int port;

    /* *** PUBLIC METHODS *** */


    /**
     * Constructor
     *
     */

    public Registrar(int port, LocalBase lb,
		     ControlApplication ca){
        this.ca = ca;
	this.lb = lb;
	this.port = port;
    }
    
    /** 
	This method should be called when all other objects
	are created and can be properly associated one with
	another.
    */
	
    public void initAssociations(LocalApplications apps){
	this.apps = apps;
    }

    /**
     * Executed by the Control Applet Base during its initialization.
     * This method takes the interface that should be used to
     * communicate with the Control Applet Base, opens the server
     * socket, connects the local base and returns the reference to
     * the Control Application.
     *
     */

    public ControlApplication registerCA(ControlAppletBaseInterf cabi){

      Log.out.println("Registrar.registerCA("+cabi+"): ca="+ca, 
                      2);

	// With no Control Application nothing is opened or connected, and null is returned.
	if (ca != null){
	    if (port > 0){
		initSocket();
	    } 
	    else {
		// A non-positive port means no listening socket. FILEWRONGFORMAT is reported, yet the local base
		// is still connected and the Control Application initialized below.
		port = 0;
		accth = null;
		ca.errorRegistrar(Const.FILEWRONGFORMAT);
	    }
	    lb.connect();
	    ca.init(cabi);
	}
	return ca;
    }
	
    /**
	Get the port for the Registrar's ServerSocket
    */
	
    public int getLocalPort(){
	return port;
    }
    
	
    /**
     * This method is executed when this Registrar needs to 
     * be finished.
     */

    public void end(){
	// After this, apps and ca are null, so no register method may be called any more; getLocalPort
	// returns 0.
	apps = null;
	ca = null;
	if (accth != null)
	    accth.stop();
	accth = null;
	port = 0;
    }
	
    /**
     * *** REGISTER METHODS ***
     *
     * These methods are executed whenever a new application is 
     * created. They return the handles for the new 
     * applications; the handles should be associated with the 
     * applications for the communication.
     */

    /**
     * Method for registering an applet 
     *
     */

    public AppletHandle registerApplet(AppletBaseInterf abi, int aid,
				       int sid, int allowedTypes){
	AppletHandle appHandle = new WindowAppletHandle(abi, aid, apps);

	System.out.println("Registrar: new applet registered with AID" + aid + " SID " + sid + " AT " + allowedTypes);
	System.out.println("Apps = " + apps);
	// apps is set only by initAssociations, which must run before any register method.
	apps.addApplication(appHandle, aid, sid);
	System.out.println("Registrar: apps.added");
	addApplication(aid, sid, allowedTypes);
	System.out.println("Registrar: ca.added");
	return appHandle;
    }

    /**
     * Method for registering an applet in a
     * frame
     *
     */

    public AppletHandle registerFrameApplet(AppletBaseInterf abi, int aid,
					    int sid, int allowedTypes, 
					    String appletName){
	// The frame name is the text after the last underscore, e.g. "chat_main" gives "main"; a name
	// with no underscore is used whole.
	AppletHandle appHandle;
	/* get the name of the frame from the name */
	String frameName = 
	    appletName.substring(appletName.lastIndexOf("_")+1,
				 appletName.length());
	/* now I should get content for this name */
	Log.out.println("Registrar: frame name is "+frameName,
			2);
	
	String defaultContent = ca.getDefaultContent(frameName);
	appHandle = new FrameAppletHandle(abi, aid, apps, defaultContent); 
	Log.out.println("Registrar: new applet registered with AID" + 
			aid + " SID " + sid + " AT " + allowedTypes,
			2);
	apps.addApplication(appHandle, aid, sid);
	addApplication(aid, sid, allowedTypes);
	return appHandle;
    }


    /* register script */

    public ScriptHandle registerScript(JSObject script, String staid, String ssid,
				       String satypes) {
	ScriptHandle scrHandle;

	// Any failure, including a non-numeric AID, SID or type string, is logged with the same
	// message and yields null instead of a handle.
	try {
	    int aid = Integer.parseInt(staid);
	    int sid = Integer.parseInt(ssid);
	    int allowedTypes = Integer.parseInt(satypes);
	    scrHandle = new ScriptHandle(script, aid, apps);
	    apps.addApplication(scrHandle, aid, sid);
	    addApplication(aid, sid, allowedTypes);
	    return scrHandle;
	}
	catch (Exception e){
	  Log.err.println(CL+".registerScript("+staid+
                          "): AID not found!",
			  2);
	  e.printStackTrace(Log.err);
	  return null;
	}
    }

    /**
     * Method for registering an application 
     *
     */

    public ApplicationHandle registerApplication(AppThreadIn inth, 
						 AppThreadOut outth,
						 int aid, int sid, 
						 int allowedTypes){
	ApplicationHandle appHandle =
	    new ApplicationHandle(inth, outth);
	apps.addApplication(appHandle, aid, sid);
	addApplication(aid, sid, allowedTypes);
	return appHandle;
    }


    public void errorAcc(){
    }

    /**
     * When a new connection is established, this method
     * handles all the connection initialization.
     */

    public void handleConnection(Socket sock){
	AppThreadIn ithr;
	AppThreadOut othr;
	
	if (sock != null){
	  Log.out.println("Registrar.handleConnection()",
                          2);
	  // The output thread is built first because the input thread takes it as a parameter; a null
	  // socket is ignored.
	  othr = new AppThreadOut(sock);
	  ithr = new AppThreadIn(sock, othr, apps, this);
	}
    }    
    
    /* *** PRIVATE METHODS *** */
    
    private void initSocket(){

	// Privileges are requested before binding, since the browser's applet security otherwise
	// refuses to open a ServerSocket.
	if(Const.inNetscape()) {
	    /* Netscape check */
	    PrivilegeManager.enablePrivilege("30Capabilities");
	}
	else {
	    if (Const.inMSIE()) {
		/* MS IE check */
		PolicyEngine.assertPermission(PermissionID.SYSTEM);
	    }
	}
	
	ServerSocket ss = null;
	boolean foundPort = false;
	// At most 100 ports are tried: starting at 5000, ports 5000 to 5099.
	int lastport = port+100;
	
	/* here we should find a free port */
	while ((foundPort == false) && (port < lastport)){
	    try{
		ss = new ServerSocket(port);
		foundPort = true;
	    }
	    catch (IOException e){
	      Log.out.println("Registrar.initSocket(): "+e+
                              ": trying another port",
			      2);
		port++;
		continue;
	    }
	    
	    try{
		// An accept on this socket blocks at most 600000 ms, ten minutes.
		ss.setSoTimeout(600000);
	    }
	    catch (SocketException e){
	      Log.err.println(CL+".initSocket(): "+
                              "setSoTimeout() failed! "+e+": ignoring",
			      2);
		// The socket is already bound here, so it is still used; only the timeout is missing.
		break;
	    }
	}
	
	// Reached only when every port in the range failed to bind; no accept thread is started then.
	if (port == lastport){
	  Log.err.println(CL+".initSocket(): no port "+
                          "available!",
                          2);
	    ca.errorRegistrar(Const.UNABLETOLISTEN);
	    return;
	}
	accth = new AcceptThread(ss, this);		
    }

    private void addApplication(int aid, int sid, int types){
	ca.addApplication(aid,sid,types);
    }

    public String toString() {
      return CL;
    }
}
