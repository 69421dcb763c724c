/*
 * Runs the client session: one worker thread drains a message queue into the applet bridge.
 * sendCSToCAB and sendLAToCAB put messages on the queue. run sends non-event messages and events
 * for AID -7 to receiveServer, and rewraps other events for receiveApp. endMode tracks the session
 * phase, and errorServer, removeApplication, terminated and logout branch on it. The constructor,
 * initAssociations and init must run before messages flow; shutdown clears noexit so that run ends
 * and endAll releases everything.
 */
package mellatix.tango.structures;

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
import mellatix.tango.test.Log;
import mellatix.tango.threads.Watcher;

/**
 * ControlApplication, or CA, or Tango Core is the main class responsible
 * for all of the operations in MilanoTango. It acts as central part of the whole 
 * environment, being responsible for setup and maintenance of connection with Tango Server, Local Applications, etc. 
 * 
 * Since it realizes Tango Object Model operations, it is controlled by 
 * CAB (implemented by an Applet on the Browser side) 
 *
 */

public class ControlApplication implements Runnable {

	private final static String CL="ControlApplication";
	
	private LocalBase lb=null;
	private CentralServer cs=null;	
	private ControlAppletBaseInterf cab=null;	
	private LocalApplications apps=null;	
	private Registrar reg=null;
	private int wincounter=1;

	private Thread th=null;	
	private MessageQueue q=null;	
	/**
	 * Loop flag for run; cleared only by terminated and logout.
	 */
	private boolean noexit=true;	
	private int endMode=Const.NONE;
	/**
	 * Holds the unable-to-connect code for getStatus; stays OK otherwise.
	 */
	private int init_status=Const.OK;
	/**
	 * Caches JavaScript window objects per iframe name for startAppletInFrame.
	 */
	private Hashtable frames;
	private Watcher pwatch;

	public ControlApplication() {
		q=new MessageQueue();
		frames=new Hashtable();
		pwatch= new Watcher(this);
	}
	
	public void sendLAToCAB(int id, AppEventMessage msg) {
		// The local application's id travels with the data so run can pass it to receiveApp.
		EventMessage emsg= new EventMessage(id, msg.getData()); 
		q.putMessage(emsg);
	}

	public void removeApplication(int id) {
		// Only forwarded in normal mode; during shutdown or a server switch the notice is just
		// logged.
		if(endMode==Const.NONE) {
			cab.removeApplication(id);
		} else {
			Log.out.println("ControlApplication"+"application end notification blocked",2);		
		}
	}
	
	public void errorApplication(int id) {
	}

	public void sendCSToCAB(Message msg) {
		q.putMessage(msg);
	}
	
	public void errorServer(int error) {
		
		Log.out.println(CL+".errorServer("+error+")",2);
		
        // In normal mode, unable-to-connect is recorded but not shown to the applet, a broken
        // connection is reported and reset returns endMode to NONE, and other codes have no case.
        // During a server switch any error resets; in other modes it is only logged.
        if(endMode==Const.NONE) {
			switch(error) {
				case Const.UNABLETOCONNECT:
					Log.out.println(CL+".errorServer("+error+")"+": "+"unable to connect",2);
					endMode=Const.CONNECTIONEND;
					
					init_status=error;
					break;
				case Const.CONNBROKEN:
					Log.out.println(CL+".errorServer("+error+")"+": "+"broken connection!",2);
					endMode=Const.CONNECTIONEND;
					cab.error(Const.CONNBROKEN);
					pwatch.userDisconnected();
					reset();
					break;
			}
		} else if(endMode==Const.SERVERSWITCH) {
			Log.out.println(CL+".errorServer("+error+")"+": "+"server switch!",2);
			reset();
		} else {
			Log.out.println(CL+".errorServer("+error+")"+": "+"closed connection",2);
		}
	}

	public void initAssociations(LocalBase lb, CentralServer cs, 
		LocalApplications apps, Registrar reg) {
		this.lb=lb;
		this.cs=cs;
		this.apps=apps;	
		this.reg=reg;	
	}

	public void errorLocalBase(int errorCode) {
		Log.out.println(CL+".errorLocalBase("+errorCode+")",2);
	}

	/**
	 * Shutdown runs once, from mode 39, or from 42 after a failed connection, which has no server
	 * to log out of. The server logout comes before the apps are finished.
	 * Outside Netscape, quit runs on every call.
	 */
	public void terminated() {
		if(endMode==Const.NONE || endMode==Const.CONNECTIONEND) {
			// Read before endMode is overwritten on the next line.
			boolean connected = (endMode==Const.NONE);
			endMode=Const.TERMINATEDEND;
			if(connected) emergLogout();
			apps.finishAll();
			reg.end();
			noexit=false;	
			// noexit is cleared before the queue is unblocked so run's next loop test sees false.
			q.unblock();
			pwatch.shutdown();
		}
        if(!Const.inNetscape()) {
          PureJavaInterface.getPureJavaInterface().quit();
        }
	}

	public void sendCABToCS(Message msg) {
		cs.sendCAToCS(msg);
	}

	public void sendCABToApp(int id, Message msg) {
		// The message must be an AppEventMessage or the cast throws ClassCastException.
		AppEventMessage emsg=(AppEventMessage)msg;
		apps.sendCAToApp(id, emsg);
	}

	public void finish(int id) {
		apps.finish(id);
	}
	
	public void logout() {
		try {
		if(endMode==Const.NONE || endMode==Const.CONNECTIONEND) {
			Log.out.println(CL+".logout()",2);
			endMode=Const.LOGOUTEND;
			apps.finishAll();
			reg.end();
			noexit=false;				
			q.unblock();
		}
		} catch (Exception e) { }
        if(!Const.inNetscape()) {
          PureJavaInterface.getPureJavaInterface().quit();
        }
	}

	public boolean appExists(int id) {
		return apps.appInSession(id);
	}

	public String getServerHost() {
		return cs.getServerHost();
	}

	private final static String win="win";
	private final static String scre="screenX";
	private final static String scry="screenY";

	public synchronized void startApplet(String url, int aid, 
		int sid, int at, String height, String width, String left, String top) {
		// For example, aid 5, sid 1, at 2 gives "win5_1_2".
		String name = new String(win+aid+"_"+sid+"_"+at);
		// E.g. width "300", height "200", left "10", top "20" end the features with
		// ",width=300,height=200,screenX=10,screenY=20".
		String jsparams = new String("toolbar=no,location=no,directories=no,status=no,menubar=no,resizable=no,scrollbars=no"+
				",width="+
				width+",height="+
				height+","+
				scre+"="+
				left+","+
				scry+"="+
				top);
		Object[] args = new Object[3];
		args[0]=url;
		args[1]=name;
		args[2]=jsparams;

		if(Const.inNetscape()) {
			// Opens through top.open(url, name, features); a missing window or top reference is
			// logged and nothing opens.
			JSObject jsw=(JSObject)cab.getJSWindow();
			if(jsw!=null) {
				jsw=(JSObject)jsw.getMember("top");
				if(jsw==null) {
				  Log.out.println(CL+".startApplet(): unable to get reference to top window", 2);
                  return;
                 }	
			} else {
                Log.err.println(CL+".startApplet(): unable to get reference to frame", 2);
                return;
            }
			//...start the applet			
			PrivilegeManager.enablePrivilege("UniversalBrowserAccess");

			JSObject jwin=null;
			try {
				jwin = (JSObject)jsw.call("open", args); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
		    // Outside Netscape only url and name are passed, so size and position go unused.
		    PureJavaInterface.getPureJavaInterface().startApplet(url.toString(), name);
		}
	}

	public synchronized void startAppletInFrame(String url, int aid, 
		int sid, int at, String iframe) {
		
		// E.g. aid 5, sid 1, at 2, iframe "main" give "win5_1_2_main".
		String name = new String(win+aid+"_"+sid+"_"+at+"_"+iframe);
		Object[] args = new Object[3];
	
		Log.out.println(CL+": frame "+iframe, 2);
		Log.out.println(CL+": temporary frame "+name, 2);

		JSObject jwin=null;
	
		// On first use the frame's window is found through the applet window's top and the named
		// member, then cached.
		if(!frames.containsKey(iframe)) {
			Log.out.println("ControlApplication"+": frame added", 2);
			jwin=(JSObject)cab.getJSWindow();
			jwin=(JSObject)jwin.getMember("top");
			jwin=(JSObject)jwin.getMember(iframe);
			jwin=(JSObject)jwin.getMember("window");	
			frames.put(iframe, jwin);
			jwin.setMember("name", name);
		} else {
			Log.out.println("ControlApplication"+": frame retrieved", 2);
			jwin=(JSObject)frames.get(iframe);
		}

		// Set again on every call because the name differs per launch; open with that name then
		// targets this frame's window.
		jwin.setMember("name", name);
		String tmpiframe=(String)jwin.getMember("name");	
		Log.out.println("ControlApplication"+": frame name retrieved once again "+tmpiframe, 2);

		args[0]=url;
		args[1]=name;
		args[2]=null;

		Log.out.println("ARGS: "+(String)args[0]+" "+(String)args[1], 2);		
		jwin=(JSObject)jwin.call("open",args);

		Log.out.println("ControlApplication: applet running", 2);
	}
	
	public void startApplication(String type, int aid, int sid, int at) {
        if(Const.inNetscape()) {
            // Under Netscape the registrar's local port is passed along to the local base.
            lb.startApplication(type, aid, sid, at, reg.getLocalPort());
        } else {
            PureJavaInterface.getPureJavaInterface().startApplication(type, aid, sid, at);
        }
	}

	public void setFocus(int aid) {
		apps.setFocus(aid);
	}

	public int getStatus() {
		return init_status;	
	}

	public void openConnection(String host, int port) throws IOException {
		Log.out.println("openConnection"+": "+host+" "+port, 2);
		// Set before connecting so errors raised meanwhile take the normal-mode branch of
		// errorServer.
		endMode=Const.NONE;
		cs.openConnection(host, port);
	}

	public void closeConnection() throws IOException {
		Log.out.println("closeConnection", 2);
		// Set before closing so an error caused by the close takes the reset branch of
		// errorServer.
		endMode=Const.SERVERSWITCH;
		cs.closeConnection();	
		pwatch.userDisconnected();
	}

	public void userLoggedIn(String userName) { 
		String host = cs.getServerHost();
		int port = cs.getServerPort();
		pwatch.userConnected(host, port, userName);
	}
	
	public void init(ControlAppletBaseInterf cab1) {
		cab=cab1;
		// cab is stored before the thread starts because run dispatches through it.
		th=new Thread(this, "PluginCAInterf:"+hashCode());	
		th.start();		
	}

	public void errorRegistrar(int errorCode) {
	}

	public void addApplication(int aid, int sid, int at) {
		cab.addApplication(aid,sid,at);
	}
	
	public String getDefaultContent(String frameName) {
		return cab.getDefaultContent(frameName);	
	}

	public void run() {
		Message msg=null;
		int sharedID;

		while(noexit==true) {
			msg=q.getMessage();
			switch(msg.getType()) {
				case 3:
					EventMessage cmsg=(EventMessage)msg;
					sharedID=cmsg.getAID();
					
					// messages addressed to the local side go to the server handler
					if(sharedID==-7) {
						cab.receiveServer(msg);
						continue;
					}
					
					AppEventMessage amsg=
						new AppEventMessage(Const.CONTROL, cmsg.getData());
					cab.receiveApp(sharedID, amsg);
					break;
				default:
					// Every non-event type goes to receiveServer; continue and break both return
					// to the loop test.
					cab.receiveServer(msg);
					continue;
			}
		}
		endAll();
	}

	private void endAll() {
		cs=null;			
		apps=null;
		reg=null;
		lb=null;
		cab=null;
		// Afterwards the instance holds no queue or references and cannot dispatch again.
		q.clear();
		frames.clear();
		q=null;
		th=null;
	}

	private void emergLogout() {
		cs.logout();
	}

	/**
	 * used when any error occured
	 */
	private void reset() {
		// endMode goes back to NONE so later errors are handled as in a fresh session.
		apps.finishAll();
		q.clear();
		endMode=Const.NONE;
	}

	public String toString() {
	  return CL;
    }
	
}
