/*
 * Routes messages between the server connection, the local applications, the registrar and the
 * applet-side interface. Server messages and application events are put on a MessageQueue by
 * sendCSToCAB and sendLAToCAB, and the thread started by init() drains that queue in run(),
 * passing each message on to the applet side. Calls from the applet side go out directly to the
 * server connection or to the local applications. The endMode field holds the lifecycle state: it
 * is NONE while connected, and logout, terminate, server switch and connection errors change it,
 * which decides whether errors are reported and when the loop stops. initAssociations must run
 * before any connection or application call, and init must run before queued messages are
 * delivered.
 */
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

/**
 * Central class of the client: passes messages between the central server,
 * the local applications, the registrar and the control applet base.
 * It runs its own message loop thread (Runnable).
 */

public class ControlApplication implements Runnable {
	
	//FIELD
	private final static String CL = "ControlApplication";
	
	/**
	 * These references stay null until initAssociations or init sets them, and endAll sets them to
	 * null again.
	 */
	private LocalBase lb = null;
	private CentralServer cs = null; 
	private ControlAppletBaseInterf cab = null;
	private LocalApplications apps =null;
	private Registrar reg = null;
	private int wincounter = 1;
	private Thread th=null;
	/**
	 * Several threads put messages on this queue and the loop thread takes them off; endAll sets
	 * it to null.
	 */
	private MessageQueue q = null;
	/**
	 * This is the loop condition; logout and terminated clear it and then unblock the queue so
	 * that a waiting run() wakes and exits.
	 */
	private boolean noexit = true;
	private int endMode;
	/**
	 * Stays OK unless errorServer records UNABLETOCONNECT; getStatus returns it.
	 */
	private int init_status;
	/**
	 * Caches each frame's JavaScript window by frame name, for startAppletInFrame.
	 */
	private Hashtable frames;
	private Watcher pwatch=null;
	/**
	 * Stays -1 until setPeopleWatchInfo sets it to 61 or 62.
	 */
	private int pwatchStatus;
	private String serverInfo, loginInfo,passwordInfo;

	/**
	 * NO PARAMETERS
	 */

	public ControlApplication(){
		 q = new MessageQueue();
		 endMode = Const.NONE; // normal mode
		 init_status = Const.OK;
		 pwatchStatus = -1;
		 serverInfo = null;
		 loginInfo = null;
		 passwordInfo = null;
		 frames = new Hashtable();

		 pwatch = new Watcher(this);
	}

	/**
	 * Queues an event from a local application for the control applet base.
	 */

	public void sendLAToCAB(int aid, AppEventMessage m) {
		// The data is wrapped with its application id so that run() can route it by aid.
		EventMessage em = new EventMessage(aid, m.getData());
		q.putMessage(em);
	}
//

	public void removeApplication(int aid) {
		// The applet side is told only in normal mode; in any other mode the removal is only
		// logged.
		if(endMode==Const.NONE)
			cab.removeApplication(aid);
		else
			Log.out.println("ControlApplication" +

					"application end notification blocked", 2);
	}

	public void errorApplication(int aid) {
	}

	/**
	 * @param sFrame
	 * @param sAdress
	 */
	public void unload(String sFrame, String sAdress) {
		cab.unload(sFrame, sAdress);
	}

	public void sendCSToCAB(Message m) {
		q.putMessage(m);
	}
//

	/**
			Error reciving from the server
	 */
	public void errorServer(int code) {
		Log.out.println("ControlApplication.errorServer(" + code + ")" , 2);
		// In normal mode only UNABLETOCONNECT and CONNBROKEN change state, and other codes are
		// only logged. In SERVERSWITCH mode every code resets. In every other mode the call only
		// logs.
		if(endMode==Const.NONE)
		switch(code) {
			case Const.UNABLETOCONNECT: // unable to connect
				Log.out.println("ControlApplication.errorServer(" + code + "): unable to connect", 2);
				// Unable to connect records the status for getStatus but does not notify the
				// applet side.
				endMode = Const.CONNECTIONEND; // error mode
				init_status = Const.UNABLETOCONNECT;
			 	return;
			case Const.CONNBROKEN: // connection broken
				Log.out.println("ControlApplication.errorServer(" + code + "): broken connection!", 2);
				endMode = Const.CONNECTIONEND; // error mode
				cab.error(Const.CONNBROKEN);
				pwatch.userDisconnected();
				// reset() finishes the applications, drops queued messages and puts endMode back
				// to NONE, so the client can connect again.
				reset();
				return;
		} else
		if(endMode==Const.SERVERSWITCH) { // server switch mode
			Log.out.println("ControlApplication.errorServer(" + code + "): server switch!", 2);
			// The close started by closeConnection ends here, and reset returns the client to
			// normal mode.
			reset();
			return;
		} else Log.out.println("ControlApplication.errorServer(" + code + "): closed connection",2);
	}

	public void initAssociations(LocalBase LB, CentralServer CS, LocalApplications APPS, Registrar REG) {
		lb = LB;
		cs = CS;
		apps = APPS;
		reg = REG;
	}
//

	public void errorLocalBase(int code) {
		Log.out.println("ControlApplication.errorLocalBase(" + code + ")", 2);
	}
	public void errorRegistrar(int code) {}

	/**
	 * Called when ControlApplication is disposed:
	 * logs out from the server, stops the local applications
	 * and ends the message loop; in error mode, and before connect() has
	 * joined the parts, there is nothing to log out of.
	 */
	public void terminated() {
		// Logout is sent only from NONE, because in CONNECTIONEND the server link is already gone.
		if (endMode==Const.NONE || endMode==Const.CONNECTIONEND) {
			boolean connected = (endMode==Const.NONE);
			endMode = Const.TERMINATEDEND; // terminated mode
			if (connected && cs != null) emergLogout();
			if (apps != null) apps.finishAll();
			if (reg != null) reg.end();
			// noexit is cleared before unblock so that the woken loop sees false and leaves.
			noexit = false;
			q.unblock();
			pwatch.shutdown();
		}
		Log.out.println("ControlApplication.terminated, after if clause", 4);
		// Outside a browser, quit runs even when the state check above skipped the shutdown.
		if (!Const.inBrowser()) PureJavaInterface.getPureJavaInterface().quit();	
	}
//

	/**
	 * @param m
	 */
	public void sendCABToCS(Message m) {
		cs.sendCAToCS(m);
	}

	/**
	 * @param aid
	 * @param mess
	 */
	public void sendCABToApp(int aid, Message mess) {
		// The cast requires an AppEventMessage and throws ClassCastException for any other message
		// type.
		AppEventMessage m = (AppEventMessage)mess;
		apps.sendCAToApp(aid, m);
	}

	public void addApplication(int aid, int sid, int at) {
		cab.addApplication(aid, sid, at);
	}
//

	/**
			Finishes application
	 */
	public void finish(int aid){
		apps.finish(aid);
	}

	public void logout() {
		// Only the first logout from normal mode does the shutdown; later calls only reach the
		// quit step.
		if (endMode==Const.NONE) {
			Log.out.println("ControlApplication.logout()", 2);
			endMode = Const.LOGOUTEND; // logout mode
			try {
				apps.finishAll();
				reg.end();
			} catch(Exception e){
				// the message loop and the watcher stop all the same
				Log.err.println("ControlApplication.logout(): " + e, 2);
			}
			noexit = false;
			q.unblock();
			pwatch.shutdown();
		}
		if (!Const.inBrowser()) PureJavaInterface.getPureJavaInterface().quit();	
	}
	
	public boolean appExists(int aid) {
		return (apps.appInSession(aid));
	}

	public String getServerHost() {
		return cs.getServerHost();
	}
//

	public JSObject getJSWindow() {
		return (JSObject)cab.getJSWindow();
	}
//

	// sFrame - name of the window to be opened
	// sAdress - location
	// aid, sid, at - application id, session id, allowed types
	public synchronized void startApplet(
	String sAdress,
	int aid,
	int sid,
	int at,
	String sHeight,
	String sWidth,
	String sLeft,
	String sTop) {
		// For example, aid 3, sid 7 and at 1 give "win3_7_1", so the same triple reuses the same
		// named window.
		String sFrame = new String("win" + aid + "_" + sid + "_" + at);
		// The features are built as a quoted JavaScript literal; jsEscape keeps quotes or
		// backslashes inside the values from ending it early.
		String r =
			new String("\"toolbar=no,location=no,directories=no,status=no,menubar=no,resizable=no,scrollbars=no,width="
				+ jsEscape(sWidth)
				+ ",height="
				+ jsEscape(sHeight)
				+ ",screenX="
				+ jsEscape(sLeft)
				+ ",screenY="
				+ jsEscape(sTop)
				+ "\"");

		// Gives, for example, open("addr","win3_7_1","toolbar=no,...,width=300,...");
		String s = new String("open(\"" + jsEscape(sAdress) + "\",\"" + sFrame + "\"," + r + ");");

		if (Const.inBrowser()) {
			JSObject jsw = ((JSObject)cab.getJSWindow());
			if(jsw == null) {
				Log.err.println("ControlApplication.startApplet(): unable to get reference to frame", 2);
				return;
			}

			JSObject jsw1 = (JSObject)jsw.getMember("top");
			if (jsw1 == null) {
				Log.out.println("ControlApplication.startApplet(): unable to get reference to top window", 2);
				return;
			}
			//wywolanie top.open
			if (Const.inNetscape()) PrivilegeManager.enablePrivilege("UniversalBrowserAccess");
			if (Const.inMSIE()) PolicyEngine.assertPermission(PermissionID.SYSTEM);
			
			try {
				// Script errors are printed and not passed on to the caller.
				jsw1.eval(s);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			PureJavaInterface PJI = PureJavaInterface.getPureJavaInterface();
			PJI.startApplet(sAdress.toString(),sFrame);
		}
	}
	
	public synchronized void startAppletInFrame(
		String sAdress,
		int aid,
		int sid,
		int at,
		String sFrame
	) {
		JSObject jsw;
		// The window name includes the frame, for example "win3_7_1_main".
		String sname = new String("win"+aid+"_"+sid+"_"+at + "_" + sFrame);
		Object argv[] = new Object[3];
		argv[0] = sAdress;		// sAdress;
		argv[1] = sname;			// w-> sname;
		argv[2] = null;							// options
		
		Log.out.println("ControlApplication: frame " + sFrame, 2);
		Log.out.println("ControlApplication: temporary frame " + sname, 2);
		
		// On first use the frame's window is looked up under top and cached; later calls reuse the
		// cached object.
		if (!frames.containsKey(sFrame)) {
			Log.out.println("ControlApplication: frame added", 2);
			jsw = (JSObject)((JSObject)((JSObject)((JSObject)cab.getJSWindow()).getMember("top")).getMember(sFrame)).getMember("window");
			frames.put(sFrame, jsw);
			jsw.setMember("name", sname);
		} else {
			Log.out.println("ControlApplication: frame retrieved", 2);
			jsw = (JSObject)frames.get(sFrame);
		}
		
		// Giving the frame window the name that open() targets makes the new page load into that
		// frame.
		jsw.setMember("name", sname);
		String o1 = (String)jsw.getMember("name");
		Log.out.println("ControlApplication: frame name retrieved once again " + o1, 2);
		
		Log.out.println("ARGS: " + (String)argv[0] + " " + (String)argv[1], 2);
		JSObject o = (JSObject)jsw.call("open", argv);
		
		Log.out.println("ControlApplication: applet running", 2);
	}

	public void startApplication(String type, int aid, int sid, int at) {
		if(Const.inBrowser())
			lb.startApplication(type, aid, sid, at, reg.getLocalPort());
		else {
			PureJavaInterface PJI = PureJavaInterface.getPureJavaInterface();
			PJI.startApplication(type, aid, sid, at);
		}
	}

	public void setFocus(int aid) {
		apps.setFocus(aid);
	}

	/**
	 * @return
	 */
	public int getStatus() {
		return init_status;
	}
//

	/** 
			Initialize connection 'cs' ...
	 * @param host
	 * @param port
	 * @throws IOException
	 */
	public void openConnection(String host,int port) throws IOException {
		Log.out.println("openConnection: " + host + " " + port, 2);
		// Returning to NONE before opening makes errors on the new connection be handled normally.
		endMode = Const.NONE;
		cs.openConnection(host, port);
		// The local base gets the fixed local port 8000.
		lb.initAssociations(host, port, 8000);
	}

	public void closeConnection() throws IOException {
		Log.out.println("closeConnection", 2);
		// SERVERSWITCH is set before closing so that the resulting errorServer call resets instead
		// of reporting a failure.
		endMode = Const.SERVERSWITCH; // server switch mode
		cs.closeConnection();
		pwatch.userDisconnected();
	}
	
	/**
	  			Starts the message loop thread
	 */
	public void init(ControlAppletBaseInterf _cab) {
				cab = _cab;
				th = new Thread(this, "PluginCAInterf:" + hashCode());
				th.start();
	}

	public String getDefaultContent(String name) {
		return cab.getDefaultContent(name);
	}
//

	public void resetSession(int sid) {
		ResetMessage rm = new ResetMessage(sid);
		cs.sendCAToCS(rm);
	}
//

	
	public void userLoggedIn(String user) {
		String host = cs.getServerHost();
		int serverPort = cs.getServerPort();
		pwatch.userConnected(host, serverPort, user);
	}
	
	public int getPeopleWatchStatus() {
		return pwatchStatus;
	}
	
	public String getServerInfo() {
		return serverInfo;
	}
	
	public String getLoginInfo() {
		return loginInfo;
	}

	public String getPasswordInfo() {
		return passwordInfo;
	}

	public void setPeopleWatchInfo(String sInfo, String lInfo, String pwInfo) {
		// A null server info sets status 61 and leaves the earlier info unchanged; otherwise all
		// three values are stored and the status becomes 62.
		if (sInfo == null) {
			pwatchStatus = 61;
			return;
		}
		serverInfo = sInfo;
		loginInfo = lInfo;
		passwordInfo = pwInfo;
		pwatchStatus = 62;
	}
	
	/**
			Main message loop
	 */
	public void run() {
		while(noexit){
			// getMessage blocks; after unblock() it can return without real work, so noexit is
			// checked before m is used.
			Message m = q.getMessage();
			if (!noexit) break; // woken by unblock()
			// Any message that is not an application event goes to the applet side as a server
			// message.
			if(m.getType() != Const.EVENT) // not an application event
			{
				cab.receiveServer(m);
				continue;
			}

			EventMessage me = (EventMessage)m;
			int aid = me.getAID();

			// Events for the control application's own id are passed on unchanged.
			if(aid == Const.CRLAID) // addressed to the control application
			{
				cab.receiveServer(m);
				continue;
			}
				
			// Other events are wrapped again with CONTROL as their type before they go to their
			// application's handler.
			AppEventMessage ame = new AppEventMessage(Const.CONTROL, me.getData());
			cab.receiveApp(aid, ame);
			}//end while
			// The cleanup runs on the loop thread once the loop has ended.
			endAll();
		}//end run

	// FUNKCJE POMOCNICZE

	private void endAll() {
		// Dropping every reference and the queue means this object cannot run again after the loop
		// ends.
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

	private void emergLogout() {
		cs.logout();
	}

	private void reset() {
		apps.finishAll();
		q.clear(); //discard old messages
		endMode = Const.NONE;
	}

	// Escapes a value for use inside a double-quoted JavaScript string literal
	private static String jsEscape(String value) {
		if (value == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"') sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	public String toString() { return CL; }

}//end of class
