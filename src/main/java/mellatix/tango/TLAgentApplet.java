package mellatix.tango;

import java.applet.Applet;

import netscape.javascript.JSObject;

import mellatix.tango.consts.Const;
import mellatix.tango.interfaces.AppletBaseInterf;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppAnswerEventMessage;
import mellatix.tango.structures.AppletHandle;
import mellatix.tango.structures.LocalBase;

/**
* TLAgentApplet is the implementation of TLAgent for Java Applets.
* It provides methods to send and receive communication objects to/from the
* local base.
* It implements the construction of new client handles in the local base.
*/
public final class TLAgentApplet
    implements TLAgent, AppletBaseInterf {
    
  private static final String CL = "TLAgentApplet";
  /**
   * True if the applet is in a frame, false otherwise.
   */
  private boolean inFrame = false;
  /**
   * Window of the applet.
   */
  private JSObject window;
  /**
   * Session Id of the session in the local Tango environment.
   */
  private int sessionId = -1;
  /**
   * Application Id of the application in the session.
   */
  private int applicationId  = -1;
  /**
   * Client (registry) Handle in the local Tango environment.
   * This member encapsulates the connection to the local Tango environment.
   * All communication should be send and received using this handle.
   */
  private AppletHandle handle;

  private AemMsgHandler aemMsgHandler;
  private QueueHandler msgQueue;

  private static final String COVERLAYER = "cover";

/**
 * Registers the applet with the local base (registry) and returns the
 * client handle.
 * @param ap applet to register in Tango
 * @param param registration parameters
 * @exception TangoException if the registration fails
 * @return the newly generated client handle
 */
  private static AppletHandle register(AppletBaseInterf ap, RegParam param)
                              throws TangoException {
        // The inf flag chooses between frame registration, which also passes pre, and plain
        // registration. A null handle counts as a failure.
        try {
            AppletHandle app;
            if(!param.inf) {
                app = LocalBase.getLocalBase().reg.registerApplet(ap, param.aid, param.sid, param.at);
            } else {
                app = LocalBase.getLocalBase().reg.registerFrameApplet(ap, param.aid, param.sid, param.at, param.pre);
            }
            if (app == null) {
                throw new TangoException("TLAgentApplet: registration failed: Registrar");
            }
            return app;
        } catch (UnsatisfiedLinkError e) {
              throw new TangoException("TLAgentApplet: missing library: "+e.getMessage());
        } catch (NoClassDefFoundError e) {
              throw new TangoException("TLAgentApplet: missing classes: "+e.getMessage());
        } catch (TangoException e) {    // already TangoException, send on ...
              throw e;
        } catch (Exception e) {
              e.printStackTrace();
              throw new TangoException("TLAgentApplet: registration failed: " + e.getMessage());
        }
  }

  /**
   * The handler and queue are created before registering, so that receive() can queue messages as
   * soon as the registrar holds this object.
   */
  private void init(RegParam param) throws TangoException {
        sessionId = param.sid;
        applicationId = param.aid;
        inFrame = param.inf;
        String msgQName = "TLAgentApplet["+sessionId+"].msgQueue";
        aemMsgHandler = new AemMsgHandler();    // not set TLListener, so no thread is started, only after setTLListener
        msgQueue = new QueueHandler(msgQName, aemMsgHandler);       // receives all AE messages
        handle = register(this, param);
  }

  /**
   * This hides the page layer named "cover". A missing layer is only logged and never stops
   * construction.
   */
  private static void uncover(JSObject w) {
    try {
        Object cover = ((JSObject)w.getMember("document")).getMember(COVERLAYER);
        if(cover==null || !(cover instanceof JSObject)) {
            return;
        }
        ((JSObject)cover).setMember("visibility","hide");
    } catch(Exception e) {
        System.err.println(CL+".uncover(): layer \""+COVERLAYER+"\" not found");
        return;
    }
  }

    /**
    * Registers an applet and creates a new instance of applet interface
    * in Tango.
    * @param ap applet
    * @exception TangoException if a problem occures with the link to the local
    *                           Tango environment.
    * @exception IllegalArgumentException if the applet <code>ap</code> is <code>null</code>
    */
  public TLAgentApplet (Applet ap)
                     throws TangoException {

    if (ap == null) {
        throw new IllegalArgumentException(CL+": null applet");
    }

    try {
        // A failure here is only printed, and window stays null for the registration that follows.
        window = JSObject.getWindow(ap);
    } catch(Exception e) {
        e.printStackTrace();
    }

    init(new RegParam(window));
    // Uncovering happens only after registration succeeds. If init throws, the cover stays
    // visible.
    uncover(window);

  }

    /**
    * [EXPERIMENTAL] Registers a window as applet and creates a new instance of
    * interface in Tango.
    * @param win window of a web page
    * @exception TangoException if a problem occures with the link to the local
    *                           Tango environment.
    * @exception IllegalArgumentException if the JSWindow <code>win</code> is <code>null</code>
    */
  public TLAgentApplet (JSObject win)
    throws TangoException {

    if (win == null) {
        throw new IllegalArgumentException(CL+": null window");
    }

    window = win;
    init(new RegParam(window));
    uncover(window);

  }

  /**
   * [EXPERIMENTAL] Registers a new applet node in the local Tango environment.
   * A subapplet must set it's own receive handler by setTLListener().
   * @param win window of the applet
   * @param appName application name
   * @exception TangoException if an error occures during initialisation
   * with Tango
   */
  public TLAgentApplet (JSObject win, String appName)
                     throws TangoException {
    window = win;
    // This constructor registers by application name and never uncovers the page.
    init(new RegParam(appName));
  }

  /**
   * Dis-registers a Tango applet,
   * closes the handle to the local Tango environment
   * and stops the Tango event receiving thread.
   * Afterwards, no other method except the TLAgentApplet constructor should be used.
   */
  public void exit () {
    if (handle != null) {
        handle.remove();
        // Setting the handle to null stops a second exit from removing it again. The queue is
        // still stopped on every call.
        handle = null;
    }
    msgQueue.stop();
  }

  /**
   * Sets a new receive handler.
   * Received application event messages will be forwarded to the
   * passed TLListener tll.
   *
   * @param tll new receive handler; not to be null
   * @see TLAgentApplet#send
   */
  public void setTLListener(TLListener tll) {
    // The listener is set before the thread starts, so the first queued message already has a
    // target.
    aemMsgHandler.setListener(tll);
            // the queue thread is started only once a listener is set
    if (!msgQueue.isRunning()) {
        new Thread(msgQueue, msgQueue.getName()).start();
    }
  }

  /**
   * Sends an application event message to the Tango environment.
   *
   * @param msg a message not to be null.
   */
  public final void send(AppEventMessage msg) {
    handle.sendAppToOther(msg);
  }

  /**
   * [EXPERIMENTAL] Sends an application event message to the Tango environment.
   *
   * @param hids Array of handle ids to send to.
   * @param msg Application event message to send.
   */
  public void send(int[] dst, AppEventMessage msg) {
    handle.sendAppToOther(dst, msg);
  }

  /**
  * Receives application event message CL&rarr;AP.
  * These messages are the only ones the applets will get on
  * the receive method.
  * The target addresed by the message may be different to this
  * handle, e.g. when messages are broadcasted by a participant.
  * If the message is for "assign focus", the window will be brought to
  * the front.
  */
    public void receive(AppEventMessage msg) {

    // The cast runs only when the type check passes, and the window is raised only for applets
    // that are not in a frame.
    if (inFrame == false &&
      msg.getType() == Const.CONTROL &&
      ((CAppAnswerEventMessage)msg).getAnswerType() == 122) {

      System.out.println(CL+".receive("+msg+"): CONTROL.FOCUS");
      try {
        JSObject target = inFrame==true?window:(JSObject)window.getMember("top");
        if (target != null) {
          target.eval("focus();");
        }
      } catch (Exception e) {
          e.printStackTrace();
      }
    }
    // Every message, focus ones included, goes through the queue and reaches the listener on the
    // queue thread, not on the caller's thread.
    msgQueue.add(msg);
  }

    /**
    * Gets the JavaScript window.
    */
  public Object getJSWindow() {
    // An applet in a frame reports its own window, and any other applet reports the top window.
    if (inFrame == true) {
        return window;
    }
    else {
        return (JSObject)window.getMember("top");
    }
  }

    /**
    * Getting the Tango Session ID.
    */
  public int getSessionId() {
    return sessionId;
  }

    /**
    * Getting the Application ID (Applet ID).
    */
  public int getApplicationId() {
    return applicationId;
  }

  public String toString() {
        return "TLAgentApplet[sid="+sessionId+",w="+(window == null ? "null" : "Window@"+window.hashCode())+",inF="+inFrame+",h="+handle+"]";
  }

} // TLAgentApplet
