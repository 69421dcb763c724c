/*
 * Ties one browser window, reached through LiveConnect, to the local Tango base. Construction
 * records the session and application ids, builds a message queue that feeds an AemMsgHandler,
 * registers this object with the local registrar and then hides the page's cover layer. Outgoing
 * messages go through the AppletHandle that registration returns. Incoming ones arrive in
 * receive(), which may focus the top window before queueing them. The queue thread starts on the
 * first setTLListener() call, and exit() drops the registration and stops the queue.
 */
package mellatix.tango;

import java.applet.Applet;

import netscape.javascript.JSObject;

import mellatix.tango.consts.Const;
import mellatix.tango.interfaces.AppletBaseInterf;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppAnswerEventMessage;
import mellatix.tango.structures.AppletHandle;
import mellatix.tango.structures.LocalBase;

/** Implementation of 'Logical Level (Agent)'<br>
  * applet flavor of TLAgent<br>
  */
public final class TLAgentApplet implements TLAgent, AppletBaseInterf {
  private static final String CL = "TLAgentApplet";
  /**
   * Set from the registration parameters. True picks frame registration, makes getJSWindow()
   * return the stored window itself and skips the focus handling in receive().
   */
  private boolean inFrame = false;
  private JSObject window;
  /** Session identifier. */
  private int sessionId = -1;
  /** Application identifier. */
  private int applicationId = -1;
  /**
   * Result of registration; every send goes through it, and it is null after exit().
   */
  private AppletHandle handle;
  private AemMsgHandler aemMsgHandler;
  private QueueHandler msgQueue;
  // Cover stuff
  private static final String COVERLAYER = "cover";
  private static AppletHandle register(AppletBaseInterf panel, RegParam par)
      throws TangoException {
    AppletHandle h;
    try {
      // The frame variant also passes par.pre to the registrar.
      if (!par.inf)
        h = LocalBase.getLocalBase().reg.registerApplet(
              panel, par.aid, par.sid, par.at);
      else
        h = LocalBase.getLocalBase().reg.registerFrameApplet(
              panel, par.aid, par.sid, par.at, par.pre);
      // A null result from the registrar counts as a failed registration.
      if (h == null)
        throw new TangoException(CL+": registration failed: Registrar");
    } catch (UnsatisfiedLinkError ule) {
      throw new TangoException(CL+": missing library: "+ule.getMessage());
    } catch (NoClassDefFoundError ncdfe) {
      throw new TangoException(CL+": missing classes: "+ncdfe.getMessage());
    } catch (TangoException e) {
      // Rethrown as is, so the catch-all below does not wrap it a second time.
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new TangoException(CL+": registration failed: "+e.getMessage());
    }
    return h;
  }
  private void init(RegParam par) throws TangoException {
    sessionId = par.sid;
    applicationId = par.aid;
    inFrame = par.inf;
    String msgQueueName = CL+"["+getSessionId()+"].msgQueue";
    aemMsgHandler = new AemMsgHandler();
    // The queue and its handler exist before register() hands this object to the registrar, so
    // receive() has a queue to add to from then on.
    msgQueue = new QueueHandler(msgQueueName,aemMsgHandler);
    handle = register((AppletBaseInterf) this, par);
  }
  /** Hides the 'cover' layer of the window's document, if present.
    */
  private static void uncover(JSObject window) {
    try {
      JSObject document = (JSObject) window.getMember("document");
      Object cover;
      // Hides the layer only when the document member is a JSObject. Any exception, such as a
      // missing document, is reported and ignored.
      if ((cover = document.getMember(COVERLAYER)) != null &&
                    cover instanceof JSObject)
        ((JSObject)cover).setMember("visibility","hide");
    } catch (Exception e) {
      System.err.println(CL+".uncover(): layer \""+COVERLAYER+"\" not found");
    }
  }
  /** Creates agent for the window of given applet.
    */
  public TLAgentApplet(Applet appl) throws TangoException {
    if (appl == null) throw new IllegalArgumentException(CL+
      ": null applet");
    try {
      // If getWindow fails, the error is printed and window stays null.
      window = JSObject.getWindow(appl);
    } catch (Exception e) {e.printStackTrace();}
    init(new RegParam(window));
    uncover(window);
  }
  /** Creates agent for given window.
    */
  public TLAgentApplet(JSObject window) throws TangoException {
    if (window == null) throw new IllegalArgumentException(CL+
      ": null window");
    this.window = window;
    init(new RegParam(this.window));
    uncover(this.window);
	}
  /** Creates agent for given window, with registration parameters
    * taken from given string.
    */
  public TLAgentApplet(JSObject window, String par) throws TangoException {
    this.window = window;
    // Registration values come from the string. Unlike the other constructors, this one neither
    // checks window for null nor uncovers the page.
    init(new RegParam(par));
	}
  public void exit() {
    // handle is cleared after removal, so a second exit() does not remove it again.
    if (handle != null) {
	    handle.remove();
      handle = null;
    }
    msgQueue.stop();
  }
  public void setTLListener(TLListener tLListener) {
    aemMsgHandler.setListener(tLListener);
    // The queue thread starts only once; later calls just swap the listener.
    if (!msgQueue.isRunning())
      new Thread(msgQueue,msgQueue.getName()).start();
	}
  public final void send(AppEventMessage msg) {
    handle.sendAppToOther(msg);
  }
  /** Sends message to listed participants.
    */
  public void send(int[] dst, AppEventMessage msg) {
    handle.sendAppToOther(dst, msg);
  }
  public void receive(AppEventMessage msg) {
    // control message (30) with focus answer (122)
    if (!inFrame && msg.getType() == Const.CONTROL) {
      // The cast relies on CONTROL messages reaching here as CAppAnswerEventMessage instances. The
      // message is queued below whether or not focus was requested.
      if (((CAppAnswerEventMessage)msg).getAnswerType() == 122) {
        System.out.println("TLAgentApplet.receive("+msg+"): CONTROL.FOCUS");
        try {
          JSObject thisWindow = (JSObject)getJSWindow();
          if (thisWindow != null) thisWindow.eval("focus();");
        } catch (Exception e) {e.printStackTrace();}
      }
    }
    msgQueue.add(msg);        
  }
  public Object getJSWindow() {
    // Outside a frame the window's top member is used, so focus() acts on the top-level browser
    // window.
    return (inFrame ? window : (JSObject) window.getMember("top"));
  }
  /** Returns value of sessionId. */
  public int getSessionId() {
    return sessionId;
  }
  public int getApplicationId() {
    return applicationId;
  }
  public String toString() {
    // Only the window's hash code is shown, not its contents.
    return CL+"["+"sid="+getSessionId()+",w="+(window == null ? "null" : "Window@"+window.hashCode())+",inF="+inFrame+
                 ",h="+handle+"]";
  }
}
