package mellatix.tango.structures;

import java.io.IOException;
import java.util.Hashtable;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

import mellatix.tango.d.e;
import mellatix.tango.d.k;
import mellatix.tango.d.v;
import mellatix.tango.interfaces.ControlAppletBaseInterf;

public class ControlApplication implements Runnable {

    private static final String NAME = "ControlApplication";

    private LocalBase localBase = null;
    private b serverConnection = null;
    private ControlAppletBaseInterf applet = null;
    private c appManager = null;
    private h registrar = null;
    private int level = 1;
    private Thread thread = null;
    private j queue = null;
    private boolean running = true;
    // connection state: 39 live, 40 terminated, 41 logged out, 42 broken, 54 closed for a server switch
    private int connectionState;
    // status code reported by getStatus()
    private int status;
    private Hashtable frames;
    private mellatix.tango.c.h loginTracker;

    public ControlApplication() {
        queue = new j();
        connectionState = 39;
        status = 52;
        frames = new Hashtable();
        loginTracker = new mellatix.tango.c.h(this);
    }

    public void sendLAToCAB(int appID, v message) {
        k k1 = new k(appID,message.R());
        queue.a(k1);
    }

    public void removeApplication(int appID) {
        if(connectionState == 39)
            applet.removeApplication(appID);
        else
            mellatix.tango.f.a.char_.if__3(NAME+"application end notification blocked",2);
    }

    public void errorApplication(int appID) {
    }

    public void sendCSToCAB(e message) {
        queue.a(message);
    }

    public void errorServer(int error) {
        mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".errorServer(").append(error).append(")").toString(),2);
        if(connectionState == 39) {
            switch(error) {
                case 36: mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".errorServer(").append(error).append("): unable to connect").toString(),2);
                                        connectionState = 42;
                                        status = 36;break;
                case 43: mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".errorServer(").append(error).append("): broken connection!").toString(),2);
                                        connectionState = 42;
                                        applet.error(43);
                                        loginTracker.if_();
                                        reset();
                                        break;
                default: break;
            }
        } else if(connectionState == 54) {
            mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".errorServer(").append(error).append("): server switch!").toString(),2);
            reset();
        } else
            mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".errorServer(").append(error).append("): closed connection").toString(),2);
    }

    public void initAssociations(LocalBase lb, b b, c m, h r) {
        localBase = lb;
        serverConnection = b;
        appManager = m;
        registrar = r;
    }

    public void errorLocalBase(int error) {
        mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".errorLocalBase(").append(error).append(")").toString(),2);
    }

    public void terminated() {
        if(connectionState == 39) {
            connectionState = 40;
            // before initAssociations there is no server, application manager or registrar
            if(serverConnection != null) closeServer();
            if(appManager != null) appManager.do__2();
            if(registrar != null) registrar.a();
            running = false;
            queue.a();
            loginTracker.a();
        }
        if(!mellatix.tango.a.a.a()) mellatix.tango.interfaces.b.for_().int_();
    }

    public void sendCABToCS(e modmsg) {
        serverConnection.do_(modmsg);
    }

    public void sendCABToApp(int app_id, e message) {
        v modmsg = (v)message;
        appManager.a(app_id,modmsg);
    }
    public void finish(int aid) {

            appManager.a(aid);

    }
    public void logout() {
        try {
            if(connectionState == 39) {
                mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME).append(".logout()").toString(),2);
                connectionState = 41;
                appManager.do__2();
                registrar.a();
                running = false;
                queue.a();
            }
        } catch(Exception e) {
        }
        if(!mellatix.tango.a.a.a()) mellatix.tango.interfaces.b.for_().int_();
    }

    public boolean appExists(int id) {
        return appManager.if__2(id);
    }

    public String getServerHost() {
        return serverConnection.new_();
    }

    // Opens the applet URL in a new browser window named after its ids.
    public synchronized void startApplet(String url, int a_id,int source, int a_type,String H,String W,String X,String Y) {
        String name=new String("win"+a_id+"_"+source+"_"+a_type);
        String settings=new String("toolbar=no,location=no,directories=no,status=no,menubar=no,resizable=no,scrollbars=no,width="+W+",height="+H+",screenX="+X+",screenY="+Y);
        Object[] openArgs = new Object[3];
        openArgs[0] = url;
        openArgs[1] = name;
        openArgs[2] = settings;
        if(mellatix.tango.a.a.a()) {
            JSObject win = (JSObject)applet.getJSWindow();
            if(win == null) {
                mellatix.tango.f.a.if_.if__3(NAME+".startApplet(): unable to get reference to frame",2);
                return;
            }

            JSObject top = (JSObject)win.getMember("top");
            if(top == null) {
                mellatix.tango.f.a.char_.if__3(NAME+".startApplet(): unable to get reference to top window",2);
                return;
            }
            PrivilegeManager.enablePrivilege("UniversalBrowserAccess");
            try {
                JSObject retvals = (JSObject)top.call("open",openArgs);
            } catch(Exception e) { e.printStackTrace();
                              }
        } else {
            mellatix.tango.interfaces.b.for_().a(url.toString(),name);
        }
    }

    public synchronized void startAppletInFrame(String url, int a_id, int source, int a_type, String frame) {
        String tmp_name=new String("win"+a_id+"_"+source+"_"+a_type+"_"+frame);
        mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME+": frame ").append(frame).toString(),2);
        mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME+": temporary frame ").append(tmp_name).toString(),2);
        JSObject top = null;
        String realFrame;
        if(!frames.containsKey(frame)) {
            mellatix.tango.f.a.char_.if__3(NAME+": frame added",2);
            top = (JSObject)applet.getJSWindow();
            top = (JSObject)top.getMember("top");
            top = (JSObject)top.getMember(frame);
            
            top = (JSObject)top.getMember("window");
            frames.put(frame,top);
            top.setMember("name",tmp_name);
        } else {
            mellatix.tango.f.a.char_.if__3(NAME+": frame retrieved",2);
            top = (JSObject)frames.get(frame);
        }
        top.setMember("name",tmp_name);
        realFrame = (String)top.getMember("name");
        mellatix.tango.f.a.char_.if__3(new StringBuffer(NAME+": frame name retrieved once again ").append(realFrame).toString(),2);
        Object[] args = new Object[3];
        args[0] = url;
        args[1] = tmp_name;
        args[2] = null;
        mellatix.tango.f.a.char_.if__3(new StringBuffer("ARGS: ").append((String)args[0]).append(" ").append((String)args[1]).toString(),2);
        JSObject retvals = (JSObject)top.call("open",args);
        mellatix.tango.f.a.char_.if__3(NAME+": applet running",2);
    }

    public void startApplication(String url,int a_id,int source, int a_type) {
        if(mellatix.tango.a.a.a()) {
            localBase.startApplication(url,a_id,source,a_type,registrar.do_());
        } else {
            mellatix.tango.interfaces.b.for_().a(url,a_id,source,a_type);
        }
    }

    public void setFocus(int focus) {
        appManager.for_(focus);
    }

    public int getStatus() {
        return status;
    }

    public void openConnection(String host, int port) throws IOException {
        mellatix.tango.f.a.char_.if__3(new StringBuffer("openConnection: ").append(host).append(" ").append(port).toString(),2);
            connectionState = 39;
            serverConnection.if__2(host,port);
    }

    public void closeConnection() throws IOException {
        mellatix.tango.f.a.char_.if__3("closeConnection",2);
        connectionState = 54;
        serverConnection.try_();
        loginTracker.if_();
    }

    public void userLoggedIn(String userName) {
        String host = serverConnection.new_();
        int port = serverConnection.for_();
        loginTracker.a(host,port,userName);
    }
    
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
    
    public void run() {
        while(running) {
            e em = queue.do_();
            if(em.a()!=3) {
                applet.receiveServer(em);
                continue;
            }
            k co = (k)em;
            int aid = co.e();
            if(aid == -7) {
                applet.receiveServer(em);
            } else {
                v cc = new v(30,co.f());
                applet.receiveApp(aid,cc);
            }
        }
        clear();
    }
    
    private void clear() {
        serverConnection = null;
        appManager = null;
        registrar = null;
        localBase = null;
        applet = null;
        queue.for_();
        queue = null;
        frames.clear();
        thread = null;
    }
    
    private void closeServer() {
        serverConnection.if_();
    }
    
    private void reset() {
        appManager.do__2();
        queue.for_();
        connectionState = 39;
    }
    
    public String toString() {
        return NAME;
    }
}
