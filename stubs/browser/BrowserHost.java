package browser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mellatix.tango.interfaces.ControlAppletBaseInterf;
import mellatix.tango.messages.LoginMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.structures.ControlApplication;
import mellatix.tango.structures.LocalBase;

/**
 * Stand-in for the browser's part in starting the local base, and for the control page's applet:
 * builds the LocalBase plug-in as the browser does, registers a minimal control applet that prints
 * what it receives, opens the connection to the central server and logs in.
 *
 * Usage: java -Djava.library.path=target/classes -Dtango.localPort=5000 browser.BrowserHost host port user [password]
 */
public class BrowserHost {

  /** A minimal control applet: prints and keeps what the local base hands it. */
  public static class ControlApplet implements ControlAppletBaseInterf {
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
    public Object window = null;

    private void got(Object what) {
      System.out.println("control applet: " + what);
      received.add(what);
    }

    public void addApplication(int applicationId, int sessionId, int type) {
      got("addApplication " + applicationId + " " + sessionId + " " + type);
    }
    public void removeApplication(int applicationId) {got("removeApplication " + applicationId);}
    public void receiveServer(Message msg) {got(msg);}
    public void receiveApp(int applicationId, Message msg) {got(msg);}
    public void error(int errorType) {got("error " + errorType);}
    public Object getJSWindow() {return window;}
    public String getDefaultContent(String frame) {return "about:blank";}
    public void unload(String frame, String address) {got("unload " + frame + " " + address);}
  }

  public static void main(String[] args) throws Exception {
    LocalBase plugin = new LocalBase();
    plugin.init();
    ControlApplet applet = new ControlApplet();
    ControlApplication ca = LocalBase.getLocalBase().reg.registerCA(applet);
    System.out.println("local base: registrar on port " + LocalBase.getLocalBase().reg.getLocalPort());
    ca.openConnection(args[0], Integer.parseInt(args[1]));
    ca.sendCABToCS(new LoginMessage(args[2], args.length > 3 ? args[3] : ""));
  }
}
