package mellatix.tango.structures;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.IOException;
import java.util.Hashtable;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

import mellatix.tango.consts.Const;
import mellatix.tango.interfaces.ControlAppletBaseInterf;
import mellatix.tango.interfaces.PureJavaInterface;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.messages.ResetMessage;
import mellatix.tango.test.Log;
import mellatix.tango.threads.Watcher;

/*
  A Java representation of the client (control part) of the application.
  It connects the LocalBase, CentralServer, ControlAppletBaseInterf and
  LocalApplications.
*/
public class ControlApplication implements Runnable {
    /*
      The abbreviation for this class
    */
    private static final String CL = "ControlApplication";

    /*
      References to others
    */
    private LocalBase lb;
    private CentralServer cs;
    private ControlAppletBaseInterf cab;
    private LocalApplications apps;
    private Registrar reg;

    /*
      The thread to run the comunication between ControlApplication and CAB
    */
    private Thread th;
    
    /*
      The message queue between CA and CAB
    */
    private MessageQueue q;

    /*
      The CA thread ends when set to false
    */
    private boolean noexit;

    /*
      The mode how the Control Application can be closed
    */
    private int endMode;

    /*
      The status the application started with
    */
    private int init_status;

    /*
      A table of browser frames used for starting applets, keyed by frame name
    */
    private Hashtable frames;

    /*
      Person Watcher
    */
    private Watcher pwatch;

    private int wincounter=1;

    /*
      Constructor:
      references to others set to null
    */
    public ControlApplication(){
	lb = null;
	cs = null;
	cab = null;
	apps = null;
	reg = null;

	th = null;

	noexit = true;
	q = new MessageQueue();
	// 39 is the mode in which removeApplication, errorServer, terminated and logout act;
	// terminated sets 40, logout 41, a server error 42, closeConnection 54, and reset or
	// openConnection return to 39.
	endMode = Const.NONE;
	init_status = Const.OK;
	frames = new Hashtable();
	pwatch = new Watcher(this);
    }

    /*
      Gives a message from Local Application to Controlapplet
    */
    public void sendLAToCAB(int aid, AppEventMessage msg){
	// The AID goes into the EventMessage so that run() can recover it with getAID and pass the
	// data on to receiveApp.
	EventMessage emsg = new EventMessage(aid,msg.getData());
	q.putMessage(emsg);
    }

    /*
      Tells CAB that the application identified by AID was removed
    */
    public void removeApplication(int aid){
	// Once terminated, logout or a server error has changed endMode, removal notices from
	// finishing applications are only logged and never reach CAB.
	if(endMode==Const.NONE){
	    cab.removeApplication(aid);
	}else Log.out.println("ControlApplicationapplication end notification blocked",2);
    }

    public void errorApplication(int aid){
	
    }

    /*
      Used when applications want to change content of plugin window
    */
    public void unload(String frame, String address){
      cab.unload(frame,address);
    }

    /*
      Gives a message from CentralServer to ControlAppletBase
    */
    public void sendCSToCAB(Message msg){
	q.putMessage(msg);
    }

    /*
      Gives warnings and errors from CentralServer to ControlAppletBase
    */
    public void errorServer(int errcode){
	Log.out.println("ControlApplication.errorServer("+errcode+")",2);
	
	if(endMode==Const.NONE){
	    // Only codes 36 and 43 are handled; any other code is just logged above.
	    switch(errcode){
	    case Const.UNABLETOCONNECT:
		Log.out.println("ControlApplication.errorServer("+errcode+"): unable to connect",2);
		// A failed connect does not reset, so endMode stays 42 and getStatus reports 36 until
		// openConnection sets 39 again.
		endMode=Const.CONNECTIONEND;
		init_status = Const.UNABLETOCONNECT;
		break;
	    case Const.CONNBROKEN:
		Log.out.println("ControlApplication.errorServer("+errcode+"): broken connection!",2);
		endMode=Const.CONNECTIONEND;
		cab.error(errcode);
		pwatch.userDisconnected();
		// reset() puts endMode back to 39, so a later connection is handled normally.
		reset();
		break;
	    }
	}else if(endMode==Const.SERVERSWITCH){
	    Log.out.println("ControlApplication.errorServer("+errcode+"): server switch!",2);
	    reset();
	}else{
	    Log.out.println("ControlApplication.errorServer("+errcode+"): closed connection",2);
	}
    }

    /*
      Initiates associations with other parts of an application.
     */
    public void initAssociations(LocalBase lb,CentralServer cs,LocalApplications apl,Registrar reg){
	this.lb=lb;
	this.cs=cs;
	this.apps=apl;
	this.reg=reg;
    }


    
    /*
      Logs errors from LocalBase
    */
    public void errorLocalBase(int errcode){
	Log.out.println("ControlApplication.errorLocalBase("+errcode+")",2);
    }

    /*
      Logs out from the server, finishes all open applications, ends the
      Registrar and the message thread and shuts down the Person Watcher.
      Outside a browser the application quits.
    */
    public void terminated(){
	if(endMode==Const.NONE){
	    // endMode changes first, so removeApplication calls made during finishAll are blocked and
	    // a second call skips these steps.
	    endMode=Const.TERMINATEDEND;
	    emergLogout();
	    apps.finishAll(); 
	    reg.end();
	    // noexit is cleared before unblocking, so the woken run loop ends and calls endAll.
	    noexit = false;
	    q.unblock();
	    pwatch.shutdown();
	}
      // This runs even when the guard above skips the shutdown, so a repeated call still quits
      // outside a browser.
      if (!Const.inBrowser()){
	PureJavaInterface.getPureJavaInterface().quit();
      }
          
    }
    
    /*
      Gives a mesage from ControlAppletBase to CentralServer
    */
    public void sendCABToCS(Message msg){
	cs.sendCAToCS(msg);
    }
    
    /*
      Gives a mesage from ControlAppletBase to LocalApplication
    */
    public void sendCABToApp(int aid,Message msg){
	// msg must be an AppEventMessage, otherwise the cast throws ClassCastException.
	AppEventMessage amsg = (AppEventMessage)msg;
	apps.sendCAToApp(aid,amsg);
    }

    /*
      Finishes the application identified by AID
     */
    public void finish(int aid){
	apps.finish(aid);
    }
    
    /*
      Finishes all open applications, tells Registrar that is finished
      and sets noexit=false.
      Outside a browser the application quits.
    */
    public void logout(){
	if(endMode==Const.NONE){
	    Log.out.println("ControlApplication.logout()",2);
	    endMode=Const.LOGOUTEND;
	    try{
		apps.finishAll();
		reg.end();
	    }catch (Exception e){
		// the message thread stops all the same
		Log.err.println("ControlApplication.logout(): "+e,2);
	    }
	    noexit=false;
	    q.unblock();
	}
	if (!Const.inBrowser()){
	  PureJavaInterface.getPureJavaInterface().quit();
	}
    }

    public boolean appExists(int aid){
      return apps.appInSession(aid);
    }

    /*
      Returns the name of the Tango server our applet is logged in
     */
    public String getServerHost(){
      return cs.getServerHost();
    }

    public JSObject getJSWindow(){
      return (JSObject)cab.getJSWindow();
    }

    // opens the applet url in a new browser window
    public synchronized void startApplet(String url, int aid,int sid,int at, 
					 String height,String width,
					 String x,String y){
      
      // The ids make the name, for example aid 1, sid 2, at 3 gives "win1_2_3", so the same
      // application reopens in the same named window.
      String windowname = new String("win"+aid+"_"+sid+"_"+at);	       
      String options = new String("toolbar=no,location=no,directories=no,status=no,menubar=no,resizable=no,scrollbars=no,width="+width+",height="+height+",screenX="+x+",screenY="+y);
      Object args[] = new Object[3];
      args[0] = url;
      args[1] = windowname;
      args[2] = options;
      if (Const.inBrowser()){
	JSObject win = (JSObject)cab.getJSWindow();
	if (win!=null){
	  JSObject top = (JSObject)win.getMember("top");
	  if (top!=null){
	    // The browser-specific privilege is requested before window.open is called from the
	    // applet.
	    if (Const.inNetscape())
	      PrivilegeManager.enablePrivilege("UniversalBrowserAccess"); 
	    if (Const.inMSIE())
	      PolicyEngine.assertPermission(PermissionID.SYSTEM);
	    try{
	      top.call("open",args);
	    }catch(Exception e){
	      e.printStackTrace();
	    }
	  }else{
	    Log.out.println("ControlApplication.startApplet(): unable to get reference to top window",2);
	  }
	}else{
	  Log.err.println("ControlApplication.startApplet(): unable to get reference to frame",2);
	}
      }else{
	PureJavaInterface.getPureJavaInterface().
	  startApplet(url.toString(), windowname);	
      }
    }


    // opens the applet url in the named frame of the browser window
    public synchronized void startAppletInFrame(String url, int aid,int sid,int at, 
						String framename){
      // The frame name is added, for example "win1_2_3_main" for frame "main".
      String windowname = new String("win"+aid+"_"+sid+"_"+at+"_"+framename);
      JSObject jso = null;

      Object args[] = new Object[3];
    
      Log.out.println("ControlApplication: frame "+framename,2);
      Log.out.println("ControlApplication: temporary frame "+windowname,2);

      // The frame's window object is found once through top.<framename>.window and cached; later
      // calls reuse the cached object.
      if (!frames.containsKey(framename)){
	Log.out.println("ControlApplication: frame added",2);
	JSObject top = (JSObject)cab.getJSWindow();
	top = (JSObject)top.getMember("top");
	top = (JSObject)top.getMember(framename);
	jso = (JSObject)top.getMember("window");
	frames.put(framename,jso);
	jso.setMember("name",windowname);
      }else{
	Log.out.println("ControlApplication: frame retrieved",2);
	jso = (JSObject)frames.get(framename);
      }
      // Renaming the frame's window to windowname makes open with that target load the url into
      // this frame; args[2] null passes no feature string.
      jso.setMember("name",windowname);
      String frameName1 = (String) jso.getMember("name");
      Log.out.println("ControlApplication: frame name retrieved once again "+frameName1,2);
      args[0]= url;
      args[1]= windowname;
      args[2] = null;
      
      Log.out.println("ARGS: "+(String) args[0]+" "+(String) args[1],2);
      
      jso = (JSObject)jso.call("open",args);
      Log.out.println("ControlApplication: applet running",2);
    }
 
  
    public void startApplication(String appname,int aid,int sid,int at){
      if (Const.inBrowser()){
	// In a browser LocalBase starts the application and is given the Registrar's local port.
	lb.startApplication(appname,aid,sid,at,reg.getLocalPort());
      }else{
	// in plain java application
	PureJavaInterface.getPureJavaInterface().
	  startApplication(appname, aid, sid, at);
      }
    }
    
    // gives focus to the application identified by AID
    public void setFocus(int aid){
    	apps.setFocus(aid);
    }
    
    public int getStatus(){
	return this.init_status;
    }

    public void openConnection(String serverHost,int serverPort) throws IOException{
	Log.out.println("openConnection: " + serverHost + " " + serverPort, 2);
	// Sets the normal mode again, so handlers blocked after closeConnection or an error act again.
	endMode = Const.NONE;
	cs.openConnection(serverHost,serverPort);
	lb.initAssociations(serverHost,serverPort,8000); 
    }

    public void closeConnection() throws IOException{
	Log.out.println("closeConnection", 2);
        // Mode 54 makes the connection error that follows count as a server switch, not a broken
        // connection.
        endMode = Const.SERVERSWITCH;
        cs.closeConnection();
	pwatch.userDisconnected();
    }

    public void userLoggedIn(String user_id) {
	String serverHost = cs.getServerHost();
	int serverPort = cs.getServerPort();
	pwatch.userConnected(serverHost, serverPort, user_id);
    }


    /*
      Initiates communication with CAB
     */
    public void init(ControlAppletBaseInterf cab){
	this.cab = cab;
	th=new Thread(this,"PluginCAInterf:"+hashCode());
	th.start();
    }

    public void errorRegistrar(int errcode){
	
    }
    
    /*
      Tells ControlAppletBase about a new application
    */
    public void addApplication(int aid, int sid, int at){
	cab.addApplication(aid,sid,at);
    }

    /*
      if the content for plugin Window is asked from applications
    */
    public String getDefaultContent(String frameName){
      return cab.getDefaultContent(frameName);
    }
    
    public void resetSession(int sid){
      ResetMessage msg = new ResetMessage(sid);
      cs.sendCAToCS(msg);
    }

    /*
      The messages from CentralServer are received within this Thread
     */
    public void run(){
	while(noexit){
	    Message message = q.getMessage();
	    // Type 3 messages are EventMessages; AID -7 goes to CAB unchanged as a server message, and
	    // other AIDs are rewrapped for the application.
	    if(message.getType()==Const.EVENT){
		EventMessage em = (EventMessage)message;
		int aid = em.getAID();
		if(aid==Const.CRLAID){
		    cab.receiveServer(message);
		    continue;
		}
		AppEventMessage m = new AppEventMessage(Const.CONTROL,em.getData());
		cab.receiveApp(aid,m);
	    }else{
		cab.receiveServer(message);
	    }
	}
	// The references are cleared only after the loop ends; any method that uses cs, apps, reg, lb
	// or cab afterwards throws NullPointerException.
	endAll();
    }

    /*
      Set all variables to null
    */
    private void endAll(){
	cs = null;
	apps = null;
	reg = null;
	lb = null;
	cab = null;
	q.clear();
	frames.clear();
	q = null;
	th = null;
    }

    private void emergLogout(){
	cs.logout();
    }

    
    /**
     * Finishes the applications, drops queued messages and returns to the normal mode.
     */
    private void reset(){
	apps.finishAll();
	q.clear();
	endMode = Const.NONE;
    }

    public String toString(){
	return CL;
    }
    
}
