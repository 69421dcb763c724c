/*
 * Drives a LocalBase and its ControlApplet inside the browser classes, against a live server with
 * a second Client as the peer user. Before each test, java.vendor is set to the Netscape value
 * (restored afterwards), and a base on port 23000 logs in as "page". Its LOGACC is then consumed,
 * so next calls start past it. open and peerJoins build a two-user session, window builds the name
 * used for a session application's window, and asked searches a JSWindow's recorded calls by
 * prefix.
 */
package mellatix.tango.structures;

import static mellatix.tango.structures.LocalBaseTest.AT;
import static mellatix.tango.structures.LocalBaseTest.base;
import static mellatix.tango.structures.LocalBaseTest.loggedIn;
import static mellatix.tango.structures.LocalBaseTest.next;
import static mellatix.tango.structures.LocalBaseTest.supd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import browser.BrowserHost.ControlApplet;
import browser.JSWindow;
import fakeserver.FakeServer;
import mellatix.tango.TAgentJS;
import mellatix.tango.TLAgentApplet;
import mellatix.tango.TangoException;
import mellatix.tango.interfaces.AppletBase;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppAnswerEventMessage;
import mellatix.tango.messages.CommandMessage;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.JansMessage;
import mellatix.tango.messages.JaskMessage;
import mellatix.tango.messages.JoinMessage;
import mellatix.tango.messages.LogaccMessage;
import mellatix.tango.messages.StartedMessage;
import mellatix.tango.server.Client;
import netscape.javascript.JSObject;

/** Jobs 15 and 16 in the stand-in browser: applets, frames, scripts, TAgentJS. */
public class BrowserTest {

  /**
   * java.vendor as it was before the test, put back by noBrowser.
   */
  private String vendor;
  private int server;
  private ControlApplet applet;
  private ControlApplication ca;
  private LocalBase lb;
  private Client peer;
  private int peerUID;

  @Before
  public void browser() throws Exception {
    vendor = System.getProperty("java.vendor");
    System.setProperty("java.vendor", "Netscape Communications Corporation");
    server = Client.startServer();
    peer = new Client(server);
    peerUID = peer.login("peer");
    applet = new ControlApplet();
    applet.window = new JSWindow("control");
    lb = base(23000);
    ca = loggedIn(lb, applet, server, "page");
    // Taking the LOGACC off the queue means the tests' own next calls begin after login.
    next(applet, 12);
  }

  @After
  public void noBrowser() {
    System.setProperty("java.vendor", vendor);
  }

  /** A new session of this local base's user; its COMMAND. */
  private CommandMessage open() throws Exception {
    // A JOIN with sid 0 sent through the control application brings the new session's COMMAND to
    // the control applet.
    ca.sendCABToCS(new JoinMessage(AT, 0));
    return (CommandMessage)next(applet, 1);
  }

  /** The peer joins the session and starts its application; its aid. */
  private int peerJoins(int sid) throws Exception {
    peer.send(new JoinMessage(AT, sid));
    // This base's user is the master, so the JASK arrives at its applet and the JANS goes out
    // through the control application; the peer's STARTED then shows up as update 23 for the peer.
    JaskMessage ask = (JaskMessage)next(applet, 15);
    ca.sendCABToCS(new JansMessage(AT, sid, ask.getUID(), 28));
    int aid = ((CommandMessage)peer.expect(1)).getAID();
    peer.send(new StartedMessage(aid, sid));
    supd(applet, 23, peerUID);
    return aid;
  }

  private static String window(CommandMessage c) {
    // For example, aid 4 and sid 9 give "win4_9_3", with AT being 3.
    return "win" + c.getAID() + "_" + c.getSID() + "_" + AT;
  }

  private static String asked(JSWindow w, String prefix) throws Exception {
    // Each poll waits up to 5 s, and calls without the prefix are discarded, so a test must look
    // for calls in the order they are made.
    for (String s = w.asked.poll(5, TimeUnit.SECONDS); s != null; s = w.asked.poll(5, TimeUnit.SECONDS))
      if (s.startsWith(prefix))
        return s;
    throw new AssertionError("not asked: " + prefix);
  }

  public static class TestApplet extends AppletBase {
    /**
     * Queues each AppEventMessage the applet receives; add throws once ten are held unread.
     */
    final BlockingQueue<AppEventMessage> got = new ArrayBlockingQueue<AppEventMessage>(10);
    public void receive(AppEventMessage e) {
      got.add(e);
    }
  }

  @Test
  public void appletsInWindowsAndFrames() throws Exception {
    CommandMessage c = open();
    JSWindow win = new JSWindow(window(c));
    TestApplet app = new TestApplet();
    JSObject.setWindow(app, win);
    // An applet in a window named for the session registers itself, and the control applet is told
    // "addApplication aid sid at".
    app.register();
    next(applet, "addApplication " + c.getAID() + " " + c.getSID() + " " + AT);
    int peerAID = peerJoins(c.getSID());

    // The applet's {7, 8} reaches the peer as an event to the peer's aid, starting with -128 and
    // with 8 at index 2. The peer's {-128, 9} comes back to the applet as the single byte 9.
    app.send(new AppEventMessage(31, new byte[] {7, 8}));
    EventMessage e = (EventMessage)peer.expect(3);
    assertEquals(peerAID, e.getAID());
    assertEquals(-128, e.getData()[0]);
    assertEquals(8, e.getData()[2]);
    peer.send(new EventMessage(peerAID, new byte[] {-128, 9}));
    AppEventMessage in = app.got.poll(5, TimeUnit.SECONDS);
    assertEquals(1, in.getLen());
    assertEquals(9, in.getData()[0]);

    // The answer event {122} makes the window ask for focus(); finishing the application makes it
    // call close().
    ca.sendCABToApp(c.getAID(), new CAppAnswerEventMessage(new byte[] {122}));
    asked(win, "focus();");
    ca.finish(c.getAID());
    asked(win, "close();");

    CommandMessage f = open();
    // A frame's name is the window name plus "_main", and its top is the control window; finishing
    // then loads about:blank into the frame itself.
    JSWindow frame = new JSWindow(window(f) + "_main");
    frame.setMember("top", applet.window);
    TestApplet framed = new TestApplet();
    JSObject.setWindow(framed, frame);
    framed.register();
    next(applet, "addApplication " + f.getAID() + " " + f.getSID() + " " + AT);
    ca.finish(f.getAID());
    assertEquals("open(about:blank,_self,null)", asked(frame, "open("));

    try {
      // A window named "page" lacks the win naming, so TLAgentApplet refuses it with a
      // TangoException.
      new TLAgentApplet(new JSWindow("page"));
      fail("registered a window that is not a Tango window");
    } catch (TangoException expected) {
    }
  }

  @Test
  public void scripts() throws Exception {
    CommandMessage c = open();
    JSWindow script = new JSWindow("page");
    // The script window is registered for aid, sid and AT given as strings; a non-null result is
    // required.
    assertNotNull(lb.addScript(script, "" + c.getAID(), "" + c.getSID(), "" + AT));
    int peerAID = peerJoins(c.getSID());

    // Leading byte -128 gives Tango_receive with the text and null; leading -5 gives
    // Tango_receiveString with 5 and the text.
    peer.send(new EventMessage(peerAID, new byte[] {-128, 'h', 'i'}));
    assertEquals("Tango_receive(hi,null)", asked(script, "Tango_receive"));
    peer.send(new EventMessage(peerAID, new byte[] {-5, 'x'}));
    assertEquals("Tango_receiveString(5,x)", asked(script, "Tango_receiveString"));
    // A type-30 event {1, 0xA} calls Tango_setMaster, and {1, 0xB} calls Tango_setSlave.
    ca.sendCABToApp(c.getAID(), new AppEventMessage(30, new byte[] {1, 0xA}));
    assertEquals("Tango_setMaster()", asked(script, "Tango_set"));
    ca.sendCABToApp(c.getAID(), new AppEventMessage(30, new byte[] {1, 0xB}));
    assertEquals("Tango_setSlave()", asked(script, "Tango_set"));
    ca.finish(c.getAID());
    asked(script, "Tango_finish()");
  }

  @Test
  public void pageScriptsThroughTAgentJS() throws Exception {
    CommandMessage c = open();
    // The agent sits on a window named for the session; one page window listens for both its data
    // and its control calls.
    TAgentJS agent = TAgentJS.createTAgentJS(new JSWindow(window(c)));
    assertNotNull(agent);
    JSWindow listener = new JSWindow("page");
    agent.addTDataListenerJS(listener);
    agent.addTControlListenerJS(listener);
    int peerAID = peerJoins(c.getSID());

    peer.send(new EventMessage(peerAID, new byte[] {-128, 'y', 'o'}));
    // Peer data reaches the listener as a setTimeout wrapping Tango_receive, so the script call
    // runs after this one returns.
    assertTrue(asked(listener, "setTimeout('Tango_receive(").contains("yo"));

    // After these two answers, the agent asks for the master's name with a type-30 event whose
    // first byte is 3. Since the answer "peer" is not this base's user "page", Tango_masterChanged
    // gets false.
    ca.sendCABToApp(c.getAID(), new CAppAnswerEventMessage(new byte[] {1, 10}));
    ca.sendCABToApp(c.getAID(), new CAppAnswerEventMessage(new byte[] {1, 11}));
    AppEventMessage query = (AppEventMessage)next(applet, 30);   // the master's name is asked
    assertEquals(3, query.getData()[0]);
    ca.sendCABToApp(c.getAID(), new CAppAnswerEventMessage(new byte[] {3, 'p', 'e', 'e', 'r'}));
    assertTrue(asked(listener, "setTimeout('Tango_masterChanged(").contains("false"));

    // Participant lists follow byte 5 as length-prefixed names: first only "page", then "page" and
    // "peer". The newcomer "peer" is reported through Tango_participantJoined.
    ca.sendCABToApp(c.getAID(), new CAppAnswerEventMessage(new byte[] {5, 4, 'p', 'a', 'g', 'e'}));
    ca.sendCABToApp(c.getAID(), new CAppAnswerEventMessage(
        new byte[] {5, 4, 'p', 'a', 'g', 'e', 4, 'p', 'e', 'e', 'r'}));
    assertTrue(asked(listener, "setTimeout('Tango_participantJoined(").contains("peer"));

    ca.sendCABToApp(c.getAID(), new CAppAnswerEventMessage(new byte[] {16}));   // no version set
    // The answer {16} makes the agent send back a type-30 event that starts with 16.
    assertEquals(16, ((AppEventMessage)next(applet, 30)).getData()[0]);
  }

  @Test
  public void fakePageScripts() throws Exception {
    FakeServer fake = new FakeServer(0);
    // As a daemon thread, the server cannot keep the JVM alive after the test.
    fake.setDaemon(true);
    fake.start();
    JSWindow page = new JSWindow("page");
    TAgentJS first = TAgentJS.createTAgentFakeJS(page, "127.0.0.1", fake.getPort());
    Thread.sleep(200);
    TAgentJS second = TAgentJS.createTAgentFakeJS(new JSWindow("page"), "127.0.0.1", fake.getPort());
    JSWindow listener = new JSWindow("listener");
    second.addTDataListenerJS(listener);
    second.isMaster();   // answered once the fake server has taken the second agent in
    // Text sent by the first agent reaches the second agent's listener through Tango_receive.
    first.sendJS("hello");
    assertTrue(asked(listener, "setTimeout('Tango_receive(").contains("hello"));
    first.getJoinedSessionsNamesJS();   // the fake agent has joined no sessions
    // The empty list comes back as the script text "new Array();", asked of the page window.
    assertEquals("new Array();", asked(page, "new Array("));
    // With nothing to connect to at port 1, createTAgentFakeJS returns null rather than throwing.
    assertNull(TAgentJS.createTAgentFakeJS(new JSWindow("page"), "127.0.0.1", 1));
  }

  @Test
  public void controlApplicationOpensAppletsThroughTheTopWindow() throws Exception {
    JSWindow top = (JSWindow)applet.window;
    // aid 1, sid 2 and AT 3 name the window win1_2_3; the first size argument "100" becomes height
    // and the second, "200", becomes width.
    ca.startApplet("app.html", 1, 2, 3, "100", "200", "10", "20");
    assertTrue(asked(top, "open(\"app.html\",\"win1_2_3\",").contains("width=200,height=100"));
    JSWindow frame = new JSWindow("main");
    top.setMember("main", frame);
    // The frame is found as a member of the top window, renamed win1_2_3_main, and f.html is
    // opened into it.
    ca.startAppletInFrame("f.html", 1, 2, 3, "main");
    assertEquals("win1_2_3_main", frame.getMember("name"));
    assertEquals("open(f.html,win1_2_3_main,null)", asked(frame, "open("));
  }
}
