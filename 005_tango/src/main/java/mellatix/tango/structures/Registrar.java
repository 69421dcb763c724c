/*
 * Connects the control application, applets, scripts and external applications to the local
 * applications manager. The constructor fixes the start port, the local base and the control
 * application. initAssociations must run before any register method or handleConnection, because
 * they pass the manager to each new handle and call it directly. registerCA opens the listening
 * socket, connects the local base and initialises the control application. Each other register
 * method wraps its caller in a handle, adds it to the manager under its AID and SID, and reports
 * AID, SID and AT to the control application. end() drops these links and stops the listener.
 */
package mellatix.tango.structures;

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

public class Registrar {

    private static final String NAME = "Registrar";

    private LocalApplications manager = null;
    private ControlApplication app = null;
    private AcceptThread listener = null;
    private LocalBase localBase = null;
    /**
     * Starts as the configured port. initSocket moves it to the port actually bound, which
     * getLocalPort reports. It is 0 after a format error or end().
     */
    private int port;

    public Registrar(int port, LocalBase base, ControlApplication app) {
        this.app = app;
        localBase = base;
        this.port = port;
    }

    public void initAssociations(LocalApplications manager) {
        this.manager = manager;
    }
    
    /**
     * Returns null and starts nothing when there is no control application, for example after
     * end(). A port of 0 or below is reported as a wrong file format and no socket opens, but the
     * local base is still connected and the application still initialised.
     */
    public ControlApplication registerCA(ControlAppletBaseInterf applet) {
        Log.out.println(new StringBuffer(NAME).append(".registerCA(").append(applet).append("): ca=").append(app).toString(),2);
        if(app != null) {
            if(port > 0)
                initSocket();
            else {
                port = 0;
                listener = null;
                app.errorRegistrar(Const.FILEWRONGFORMAT);
            }
            localBase.connect();
            app.init(applet);
        }
        return app;
    }

    public int getLocalPort() {
        return port;
    }

    public void end() {
        manager = null;
        app = null;
        if(listener != null) listener.stop();
        listener = null;
        port = 0;
    }
    
    public AppletHandle registerApplet(AppletBaseInterf applet, int aid, int sid, int at) {
        WindowAppletHandle na = new WindowAppletHandle(applet, aid, manager);
        manager.addApplication(na, aid, sid);
        notifyApplication(aid, sid, at);
        return na;
    }

    public AppletHandle registerFrameApplet(AppletBaseInterf applet, int aid, int sid, int at, final String frame) {
        // The default content is looked up by the text after the last underscore. Frame "top_chat"
        // gives "chat"; a name without an underscore gives the whole name, since lastIndexOf
        // returns -1.
        int lastus = frame.lastIndexOf("_");
        String tmp = frame.substring(lastus+1, frame.length());
        Log.out.println(new StringBuffer(NAME).append(": frame name is ").append(tmp).toString(), 2);
        String defaultContent = app.getDefaultContent(tmp);
        FrameAppletHandle na = new FrameAppletHandle(applet, aid, manager, defaultContent);
        Log.out.println(new StringBuffer(NAME).append(": new applet registered with AID").append(aid)
                                         .append(" SID ").append(sid).append(" AT ").append(at).toString(),
                    2);
        manager.addApplication(na, aid, sid);
        notifyApplication(aid, sid, at);
        return na;
    }

    /**
     * AID, SID and AT arrive as strings. If any fails to parse, such as "12a", or registration
     * throws, the error is logged and null is returned.
     */
    public ScriptHandle registerScript(JSObject script, String aid, String sid, String at) {
        try {
        final int reqaid = Integer.parseInt(aid);
        final int reqsid = Integer.parseInt(sid);
        final int reqat = Integer.parseInt(at);
        ScriptHandle ns = new ScriptHandle(script,reqaid, manager);
        manager.addApplication(ns,reqaid,reqsid);
        notifyApplication(reqaid,reqsid,reqat);
        return ns;
        } catch(Exception e) {
            Log.err.println(new StringBuffer(NAME).append(".registerScript(").append(aid).append("): AID not found!").toString(),2);
            e.printStackTrace(Log.err);
        }
        return null;
    }

    public ApplicationHandle registerApplication(AppThreadIn channel, AppThreadOut back, int aid, int sid, int at) {
        ApplicationHandle handle = new ApplicationHandle(channel,back);
        manager.addApplication(handle, aid, sid);
        notifyApplication(aid, sid, at);
        return handle;
    }

    public void errorAcc() {
    }

    public void handleConnection(Socket socket) {
        // Null sockets are ignored. The output thread is built first because the input thread
        // takes it, together with the manager and this registrar.
        if(socket == null) return;
        Log.out.println(new StringBuffer(NAME).append(".handleConnection()").toString(),2);
        AppThreadOut back = new AppThreadOut(socket);
        final AppThreadIn channel = new AppThreadIn(socket,back,manager,this);
    }

    // Binds the listening socket, moving up from the configured port for at most 100 ports.
    private void initSocket() {
        PrivilegeManager.enablePrivilege("30Capabilities");
        ServerSocket socket = null;
        boolean retval = false;
        // For a start port of 5000 the loop tries 5000 to 5099, raising port after each failed
        // bind.
        int limit = port + 100;
        while((retval == false)&&(port < limit)) {
            try {
                socket = new ServerSocket(port);
                retval = true;
            } catch (IOException e) {
                Log.out.println(new StringBuffer(NAME).append(".initSocket(): ").append(e).append(": trying another port").toString(),2);
                port++;
            }
            if(retval) {
                try {
                    // Accept calls on this socket time out after 600000 ms, which is ten minutes.
                    socket.setSoTimeout(600000);
                } catch(SocketException se) {
                    retval = false;
                    Log.err.println(new StringBuffer(NAME).append(".initSocket(): setSoTimeout() failed! ").append(se).append(": ignoring").toString(),2);
                    break;
                }
            }
        }
        // port reaches limit only when every bind in the range failed. The error is then reported
        // and listener stays null.
        if(port == limit) {
            Log.err.println(NAME+".initSocket(): no port available!",2);
            app.errorRegistrar(Const.UNABLETOLISTEN);
            return;
        }
            listener = new AcceptThread(socket,this);
    }

    private void notifyApplication(int aid, int sid, int at) {
        app.addApplication(aid,sid,at);
    }

    public String toString() {
        return NAME;
    }
}
