/*
 * Connects a control applet to the local base, central server connection, local applications and
 * registrar. Server and application messages are put on a queue by caller threads and taken by a
 * worker thread that init starts; run passes each one to the applet. connectionState decides
 * whether end notices and server errors are acted on. terminated and logout clear running so the
 * loop ends and clear releases every reference. The constructor, then initAssociations, then init
 * must run before messages flow. Applets and applications are opened through JavaScript in a
 * browser, or through PureJavaInterface otherwise.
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

public class ControlApplication implements Runnable {

    private static final String NAME = "ControlApplication";

    private LocalBase localBase = null;
    private CentralServer serverConnection = null;
    private ControlAppletBaseInterf applet = null;
    private LocalApplications appManager = null;
    private Registrar registrar = null;
    private int level = 1;
    private Thread thread = null;
    /**
     * The producer methods use this queue from caller threads while the worker thread in run reads
     * it; clear sets it to null once the loop ends.
     */
    private MessageQueue queue = null;
    /**
     * Loop condition of run; only terminated and logout set it to false.
     */
    private boolean running = true;
    // connection state: NONE live, TERMINATEDEND, LOGOUTEND, CONNECTIONEND broken, SERVERSWITCH closed
    private int connectionState;
    // status code reported by getStatus()
    private int status;
    /**
     * Maps a frame name to its window JSObject, so startAppletInFrame walks the JavaScript chain
     * only once per frame.
     */
    private Hashtable frames;
    /**
     * Told of logins by userLoggedIn and of disconnects on CONNBROKEN or closeConnection; shut
     * down by terminated.
     */
    private Watcher loginTracker;

    /**
     * The collaborators stay null until initAssociations, and the applet until init.
     */
    public ControlApplication() {
        queue = new MessageQueue();
        connectionState = Const.NONE;
        status = Const.OK;
        frames = new Hashtable();
        loginTracker = new Watcher(this);
    }

    /**
     * Wraps the payload in an EventMessage tagged with appID; run later sends it to receiveApp
     * unless that id equals Const.CRLAID.
     */
    public void sendLAToCAB(int appID, AppEventMessage message) {
        EventMessage event = new EventMessage(appID,message.getData());
        queue.putMessage(event);
    }

    /**
     * The applet is told only while the connection is live; after a logout, termination, broken
     * connection or server switch, the notice is only logged.
     */
    public void removeApplication(int appID) {
        if(connectionState == Const.NONE)
            applet.removeApplication(appID);
        else
            Log.out.println(NAME+"application end notification blocked",2);
    }

    public void errorApplication(int appID) {
    }

    public void sendCSToCAB(Message message) {
        queue.putMessage(message);
    }

    /**
     * Acts in the live state: UNABLETOCONNECT marks the connection ended and stores the code for
     * getStatus; CONNBROKEN also alerts the applet and the tracker, then resets; other codes are
     * ignored. During a server switch any error resets.
     */
    public void errorServer(int error) {
        Log.out.println(new StringBuffer(NAME).append(".errorServer(").append(error).append(")").toString(),2);
        if(connectionState == Const.NONE) {
            switch(error) {
                case Const.UNABLETOCONNECT: Log.out.println(new StringBuffer(NAME).append(".errorServer(").append(error).append("): unable to connect").toString(),2);
                                        connectionState = Const.CONNECTIONEND;
                                        status = Const.UNABLETOCONNECT;break;
                case Const.CONNBROKEN: Log.out.println(new StringBuffer(NAME).append(".errorServer(").append(error).append("): broken connection!").toString(),2);
                                        connectionState = Const.CONNECTIONEND;
                                        applet.error(Const.CONNBROKEN);
                                        loginTracker.userDisconnected();
                                        // reset puts connectionState back to NONE, so
                                        // CONNECTIONEND set above lasts only until here.
                                        reset();
                                        break;
                default: break;
            }
        } else if(connectionState == Const.SERVERSWITCH) {
            Log.out.println(new StringBuffer(NAME).append(".errorServer(").append(error).append("): server switch!").toString(),2);
            reset();
        } else
            Log.out.println(new StringBuffer(NAME).append(".errorServer(").append(error).append("): closed connection").toString(),2);
    }

    /**
     * Must be called before any method that dereferences these collaborators.
     */
    public void initAssociations(LocalBase lb, CentralServer cs, LocalApplications m, Registrar r) {
        localBase = lb;
        serverConnection = cs;
        appManager = m;
        registrar = r;
    }

    public void errorLocalBase(int error) {
        Log.out.println(new StringBuffer(NAME).append(".errorLocalBase(").append(error).append(")").toString(),2);
    }

    /**
     * Only the first call while live shuts down; a repeat call goes straight to the standalone
     * quit.
     */
    public void terminated() {
        if(connectionState == Const.NONE) {
            connectionState = Const.TERMINATEDEND;
            // before initAssociations there is no server, application manager or registrar
            if(serverConnection != null) closeServer();
            if(appManager != null) appManager.finishAll();
            if(registrar != null) registrar.end();
            // running is cleared before unblock, so when the worker next checks its loop condition
            // it exits and runs clear.
            running = false;
            queue.unblock();
            loginTracker.shutdown();
        }
        // Outside a browser the host is told to quit even if the shutdown above was skipped.
        if(!Const.inBrowser()) PureJavaInterface.getPureJavaInterface().quit();
    }

    public void sendCABToCS(Message modmsg) {
        serverConnection.sendCAToCS(modmsg);
    }

    /**
     * The cast throws ClassCastException unless the message is an AppEventMessage.
     */
    public void sendCABToApp(int app_id, Message message) {
        AppEventMessage modmsg = (AppEventMessage)message;
        appManager.sendCAToApp(app_id,modmsg);
    }
    public void finish(int aid) {

            appManager.finish(aid);

    }
    /**
     * Like terminated but without logging out of the server or stopping the tracker; any exception
     * is swallowed, so the standalone quit still runs.
     */
    public void logout() {
        try {
            if(connectionState == Const.NONE) {
                Log.out.println(new StringBuffer(NAME).append(".logout()").toString(),2);
                connectionState = Const.LOGOUTEND;
                appManager.finishAll();
                registrar.end();
                running = false;
                queue.unblock();
            }
        } catch(Exception e) {
        }
        if(!Const.inBrowser()) PureJavaInterface.getPureJavaInterface().quit();
    }

    public boolean appExists(int id) {
        return appManager.appInSession(id);
    }

    public String getServerHost() {
        return serverConnection.getServerHost();
    }

    // Opens the applet URL in a new browser window named after its ids.
    public synchronized void startApplet(String url, int a_id,int source, int a_type,String H,String W,String X,String Y) {
        // For a_id 3, source 1 and a_type 2 the name is win3_1_2, so opening the same triple again
        // reuses that named browser window.
        String name=new String("win"+a_id+"_"+source+"_"+a_type);
        // W, H, X and Y are inserted into the feature string exactly as given.
        String settings=new String("toolbar=no,location=no,directories=no,status=no,menubar=no,resizable=no,scrollbars=no,width="+W+",height="+H+",screenX="+X+",screenY="+Y);
        Object[] openArgs = new Object[3];
        openArgs[0] = url;
        openArgs[1] = name;
        openArgs[2] = settings;
        if(Const.inBrowser()) {
            JSObject win = (JSObject)applet.getJSWindow();
            if(win == null) {
                Log.err.println(NAME+".startApplet(): unable to get reference to frame",2);
                return;
            }

            // open is called on the top window, not on the applet's own frame.
            JSObject top = (JSObject)win.getMember("top");
            if(top == null) {
                Log.out.println(NAME+".startApplet(): unable to get reference to top window",2);
                return;
            }
            PrivilegeManager.enablePrivilege("UniversalBrowserAccess");
            // An exception from open is printed and the method returns normally.
            try {
                JSObject retvals = (JSObject)top.call("open",openArgs);
            } catch(Exception e) { e.printStackTrace();
                              }
        } else {
            // The standalone host gets only the URL and the window name; size and position are not
            // passed on.
            PureJavaInterface.getPureJavaInterface().startApplet(url.toString(),name);
        }
    }

    /**
     * Gives the named frame's window a name built from the ids and frame, then calls open with
     * that name so the URL loads into that frame and not into a new window.
     */
    public synchronized void startAppletInFrame(String url, int a_id, int source, int a_type, String frame) {
        // For a_id 3, source 1, a_type 2 and frame "main" the name is win3_1_2_main.
        String tmp_name=new String("win"+a_id+"_"+source+"_"+a_type+"_"+frame);
        Log.out.println(new StringBuffer(NAME+": frame ").append(frame).toString(),2);
        Log.out.println(new StringBuffer(NAME+": temporary frame ").append(tmp_name).toString(),2);
        JSObject top = null;
        String realFrame;
        // On first use, walks from the applet window to top, then to the named frame and its
        // window, and caches the result.
        if(!frames.containsKey(frame)) {
            Log.out.println(NAME+": frame added",2);
            top = (JSObject)applet.getJSWindow();
            top = (JSObject)top.getMember("top");
            top = (JSObject)top.getMember(frame);
            
            top = (JSObject)top.getMember("window");
            frames.put(frame,top);
            top.setMember("name",tmp_name);
        } else {
            Log.out.println(NAME+": frame retrieved",2);
            top = (JSObject)frames.get(frame);
        }
        // Set on every call because a cached window still has the name from its previous launch.
        top.setMember("name",tmp_name);
        realFrame = (String)top.getMember("name");
        Log.out.println(new StringBuffer(NAME+": frame name retrieved once again ").append(realFrame).toString(),2);
        Object[] args = new Object[3];
        args[0] = url;
        args[1] = tmp_name;
        args[2] = null;
        Log.out.println(new StringBuffer("ARGS: ").append((String)args[0]).append(" ").append((String)args[1]).toString(),2);
        JSObject retvals = (JSObject)top.call("open",args);
        Log.out.println(NAME+": applet running",2);
    }

    /**
     * In a browser the local base launches it and is given the registrar's local port; otherwise
     * the standalone host launches it.
     */
    public void startApplication(String url,int a_id,int source, int a_type) {
        if(Const.inBrowser()) {
            localBase.startApplication(url,a_id,source,a_type,registrar.getLocalPort());
        } else {
            PureJavaInterface.getPureJavaInterface().startApplication(url,a_id,source,a_type);
        }
    }

    public void setFocus(int focus) {
        appManager.setFocus(focus);
    }

    public int getStatus() {
        return status;
    }

    /**
     * Setting the state to NONE ends any SERVERSWITCH or CONNECTIONEND state, so errorServer and
     * removeApplication treat the new connection as live.
     */
    public void openConnection(String host, int port) throws IOException {
        Log.out.println(new StringBuffer("openConnection: ").append(host).append(" ").append(port).toString(),2);
            connectionState = Const.NONE;
            serverConnection.openConnection(host,port);
    }

    /**
     * SERVERSWITCH is set before closing, so a resulting error goes to errorServer's switch branch
     * and resets, instead of being taken as a broken connection.
     */
    public void closeConnection() throws IOException {
        Log.out.println("closeConnection",2);
        connectionState = Const.SERVERSWITCH;
        serverConnection.closeConnection();
        loginTracker.userDisconnected();
    }

    /**
     * Passes the current server host and port, with the user name, to the tracker.
     */
    public void userLoggedIn(String userName) {
        String host = serverConnection.getServerHost();
        int port = serverConnection.getServerPort();
        loginTracker.userConnected(host,port,userName);
    }
    
    /**
     * applet is assigned before the thread starts because run hands every message to it; the hash
     * code in the thread name tells instances apart.
     */
    public void init(ControlAppletBaseInterf aba) {
        applet = aba;
        thread = new Thread(this,new StringBuffer("PluginCAInterf:").append(hashCode()).toString());
        thread.start();
   }

    public void errorRegistrar(int code) {
    }
    
    public void addApplication(int aid, int sid, int at) {
        applet.addApplication(aid,sid,at);
    }
    
    public String getDefaultContent(String frameName) {
        return applet.getDefaultContent(frameName);
    }
    
    /**
     * Messages that are not EVENT, and events carrying Const.CRLAID, go to receiveServer; other
     * events are wrapped again as CONTROL AppEventMessages and go to receiveApp with their id.
     */
    public void run() {
        while(running) {
            Message em = queue.getMessage();
            if(em.getType()!=Const.EVENT) {
                applet.receiveServer(em);
                continue;
            }
            EventMessage co = (EventMessage)em;
            int aid = co.getAID();
            if(aid == Const.CRLAID) {
                applet.receiveServer(em);
            } else {
                AppEventMessage cc = new AppEventMessage(Const.CONTROL,co.getData());
                applet.receiveApp(aid,cc);
            }
        }
        // Reached only after running is cleared; the queue and all collaborators are released
        // here.
        clear();
    }
    
    private void clear() {
        serverConnection = null;
        appManager = null;
        registrar = null;
        localBase = null;
        applet = null;
        queue.clear();
        queue = null;
        frames.clear();
        thread = null;
    }
    
    private void closeServer() {
        serverConnection.logout();
    }
    
    /**
     * Leaves running untouched, so the worker keeps serving new messages; any queued messages are
     * dropped.
     */
    private void reset() {
        appManager.finishAll();
        queue.clear();
        connectionState = Const.NONE;
    }
    
    public String toString() {
        return NAME;
    }
}
