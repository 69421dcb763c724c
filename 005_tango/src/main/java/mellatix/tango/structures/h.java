package mellatix.tango.structures;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

import mellatix.tango.interfaces.ControlAppletBaseInterf;

public class h {

    private static final String NAME = "Registrar";

    private c manager = null;
    private ControlApplication app = null;
    private mellatix.tango.c.e listener = null;
    private LocalBase localBase = null;
    private int port;

    public h(int port, LocalBase base, ControlApplication app) {
        this.app = app;
        localBase = base;
        this.port = port;
    }

    public void a(c manager) {
        this.manager = manager;
    }
    
    public ControlApplication a(ControlAppletBaseInterf applet) {
        mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".registerCA(").append(applet).append("): ca=").append(app).toString(),2);
        if(app != null) {
            if(port > 0)
                initSocket();
            else {
                port = 0;
                listener = null;
                app.errorRegistrar(34);
            }
            localBase.connect();
            app.init(applet);
        }
        return app;
    }

    public int do_() {
        return port;
    }

    public void a() {
        manager = null;
        app = null;
        if(listener != null) listener.a();
        listener = null;
        port = 0;
    }
    
    public g a(mellatix.tango.interfaces.a applet, int aid, int sid, int at) {
        i na = new i(applet, aid, manager);
        manager.a(na, aid, sid);
        notifyApplication(aid, sid, at);
        return (g)na;
    }

    public g a(mellatix.tango.interfaces.a applet, int aid, int sid, int at, final String frame) {
        int lastus = frame.lastIndexOf("_");
        String tmp = frame.substring(lastus+1, frame.length());
        mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(": frame name is ").append(tmp).toString(), 2);
        String defaultContent = app.getDefaultContent(tmp);
        d na = new d(applet, aid, manager, defaultContent);
        mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(": new applet registered with AID").append(aid)
                                         .append(" SID ").append(sid).append(" AT ").append(at).toString(),
                    2);
        manager.a(na, aid, sid);
        notifyApplication(aid, sid, at);
        return (g)na;
    }

    public f a(JSObject script, String aid, String sid, String at) {
        try {
        final int reqaid = Integer.parseInt(aid);
        final int reqsid = Integer.parseInt(sid);
        final int reqat = Integer.parseInt(at);
        f ns = new f(script,reqaid, manager);
        manager.a(ns,reqaid,reqsid);
        notifyApplication(reqaid,reqsid,reqat);
        return ns;
        } catch(Exception e) {
            mellatix.tango.f.a.if_.if__3(new StringBuffer(NAME).append(".registerScript(").append(aid).append("): AID not found!").toString(),2);
            e.printStackTrace(mellatix.tango.f.a.if_);
        }
        return null;
    }

    public a a(mellatix.tango.c.g channel, mellatix.tango.c.d back, int aid, int sid, int at) {
        a log = new a(channel,back);
        manager.a(log, aid, sid);
        notifyApplication(aid, sid, at);
        return log;
    }

    public void for_() {
    }

    public void a(Socket socket) {
        if(socket == null) return;
        mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".handleConnection()").toString(),2);
        mellatix.tango.c.d back = new mellatix.tango.c.d(socket);
        final mellatix.tango.c.g log = new mellatix.tango.c.g(socket,back,manager,this);
    }

    // Binds the listening socket, moving up from the configured port for at most 100 ports.
    private void initSocket() {
        PrivilegeManager.enablePrivilege("30Capabilities");
        ServerSocket socket = null;
        boolean retval = false;
        int limit = port + 100;
        while((retval == false)&&(port < limit)) {
            try {
                socket = new ServerSocket(port);
                retval = true;
            } catch (IOException e) {
                mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".initSocket(): ").append(e).append(": trying another port").toString(),2);
                port++;
            }
            if(retval) {
                try {
                    socket.setSoTimeout(600000);
                } catch(SocketException se) {
                    retval = false;
                    mellatix.tango.f.a.if_.if__3(new StringBuffer(NAME).append(".initSocket(): setSoTimeout() failed! ").append(se).append(": ignoring").toString(),2);
                    break;
                }
            }
        }
        if(port == limit) {
            mellatix.tango.f.a.if_.if__3(NAME+".initSocket(): no port available!",2);
            app.errorRegistrar(35);
            return;
        }
            listener = new mellatix.tango.c.e(socket,this);
    }

    private void notifyApplication(int aid, int sid, int at) {
        app.addApplication(aid,sid,at);
    }

    public String toString() {
        return NAME;
    }
}
