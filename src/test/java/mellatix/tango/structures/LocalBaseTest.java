/*
 * Tests the LocalBase with ControlApplet and TAgent clients against a live server, and also starts
 * BrowserHost in a separate JVM and reads proxy settings from a prefs file. The static helpers are
 * shared with BrowserTest. base sets tango.localPort before building and initialising the base.
 * next polls the applet's received queue, matching a Message by type and anything else by equals.
 * supd filters updates by type and uid. loggedIn sends LOGIN without waiting, so callers read the
 * LOGACC themselves.
 */
package mellatix.tango.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import browser.BrowserHost.ControlApplet;
import mellatix.tango.TAgent;
import mellatix.tango.TDataListener;
import mellatix.tango.TLAgentApplication;
import mellatix.tango.messages.CommandMessage;
import mellatix.tango.messages.JansMessage;
import mellatix.tango.messages.JaskMessage;
import mellatix.tango.messages.JoinMessage;
import mellatix.tango.messages.LogaccMessage;
import mellatix.tango.messages.LoginMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.messages.SupdMessage;
import mellatix.tango.server.Client;

/** Jobs 12 to 16 and 18: the local base outside and inside the stand-in browser. */
public class LocalBaseTest {

  /**
   * BrowserTest reuses this application type in its JOINs and window names.
   */
  static final int AT = 3;

  /** A local base built as the browser builds it, its local port set to the given one. */
  static LocalBase base(int localPort) {
    // System properties are global, so each call sets the port for every base built after it.
    System.setProperty("tango.localPort", String.valueOf(localPort));
    LocalBase lb = new LocalBase();
    lb.init();
    return lb;
  }

  /** The next thing the applet receives that is a message of the type, or equals the text. */
  static Object next(ControlApplet applet, Object typeOrText) throws Exception {
    for (int i = 0; i < 100; i++) {
      // getType() is boxed before equals, so typeOrText must be an Integer for messages and a
      // String for text such as "addApplication ..."; non-matching items are dropped, at most 100
      // per call.
      Object got = applet.received.poll(5, TimeUnit.SECONDS);
      // A null poll means five seconds passed with nothing new.
      assertNotNull("nothing more for the control applet", got);
      if (got instanceof Message ? typeOrText.equals(((Message)got).getType()) : typeOrText.equals(got))
        return got;
    }
    throw new AssertionError("not received: " + typeOrText);
  }

  static SupdMessage supd(ControlApplet applet, int updateType, int uid) throws Exception {
    while (true) {
      // Non-matching updates are dropped; a search that never matches ends only when next fails.
      SupdMessage s = (SupdMessage)next(applet, 7);
      if (s.getUpdateType() == updateType && s.getUID() == uid)
        return s;
    }
  }

  /** A local base with its control applet, logged in to the server as the user. */
  static ControlApplication loggedIn(LocalBase lb, ControlApplet applet, int server, String user)
      throws Exception {
    ControlApplication ca = lb.reg.registerCA(applet);
    ca.openConnection("127.0.0.1", server);
    ca.sendCABToCS(new LoginMessage(user, ""));
    return ca;
  }

  @Test
  public void exampleStartsTheLocalBase() throws Exception {
    int server = Client.startServer();
    ServerSocket taken = new ServerSocket(0);
    int port = taken.getLocalPort();
    // BrowserHost runs in a new JVM, using target/classes as its native library path and the taken
    // port as its local port, and logs in as eve.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--limit-modules", "java.se",
        "-Djava.library.path=target/classes", "-Dtango.localPort=" + port, "-cp", "target/classes",
        "browser.BrowserHost", "127.0.0.1", String.valueOf(server), "eve").redirectErrorStream(true).start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
      boolean registrar = false, logacc = false;
      String opened = "local base: registrar on port ";
      // Lines are read until the LOGACC line appears; if the process ends first, readLine returns
      // null and logacc stays false.
      for (String line = out.readLine(); line != null && !logacc; line = out.readLine()) {
        // past the taken port: the next one, or a later one where the next is in use too
        registrar |= line.startsWith(opened) && Integer.parseInt(line.substring(opened.length())) > port;
        logacc |= line.startsWith("control applet: LogaccMessage[Username=eve");
      }
      assertTrue(registrar);
      assertTrue(logacc);
    } finally {
      p.destroy();
      taken.close();
    }

    // no local port: no registrar socket, and the rest still works
    ControlApplet applet = new ControlApplet();
    LocalBase lb = base(0);
    loggedIn(lb, applet, server, "fay");
    // With port 0 the registrar reports 0, yet the login still gets a positive uid.
    assertEquals(0, lb.reg.getLocalPort());
    assertTrue(((LogaccMessage)next(applet, 12)).getUID() > 0);
  }

  @Test
  public void controlAppletLogsInAndOut() throws Exception {
    int server = Client.startServer();
    Client other = new Client(server);
    other.login("gus");
    ControlApplet applet = new ControlApplet();
    ControlApplication ca = loggedIn(base(0), applet, server, "hal");
    int uid = ((LogaccMessage)next(applet, 12)).getUID();
    // The applet and the other client both get update 26 for the new uid; closing the connection
    // alone brings update 27 to the other client.
    supd(applet, 26, uid);
    other.expectSupd(26, uid);
    ca.closeConnection();
    other.expectSupd(27, uid);

    ServerSocket fake = new ServerSocket(0);
    ControlApplet broken = new ControlApplet();
    // A listener that accepts and closes at once makes the applet receive the text "error 43".
    base(0).reg.registerCA(broken).openConnection("127.0.0.1", fake.getLocalPort());
    fake.accept().close();
    next(broken, "error 43");
    fake.close();
  }

  private static class Channel implements TDataListener {
    /**
     * Queues each array the listener receives; add throws once ten are held unread.
     */
    final BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(10);
    public void receive(byte[] data) {
      got.add(data);
    }
  }

  private static int receivers() {
    // Counts live threads whose names end in ".rcvThr"; the test uses this to see a receiver start
    // for a new TAgent and stop when its application ends.
    int n = 0;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().endsWith(".rcvThr") && t.isAlive())
        n++;
    return n;
  }

  @Test
  public void applicationsOfTwoLocalBasesShareASession() throws Exception {
    int server = Client.startServer();
    // Both bases ask for 20000, so each TAgent is given its own base's getLocalPort rather than
    // the number asked for.
    LocalBase lbA = base(20000), lbB = base(20000);
    ControlApplet appletA = new ControlApplet(), appletB = new ControlApplet();
    ControlApplication caA = loggedIn(lbA, appletA, server, "ann");
    ControlApplication caB = loggedIn(lbB, appletB, server, "bob");
    int ub = ((LogaccMessage)next(appletB, 12)).getUID();

    caA.sendCABToCS(new JoinMessage(AT, 0));
    CommandMessage ca = (CommandMessage)next(appletA, 1);
    final CountDownLatch focused = new CountDownLatch(1);
    // toFront counts down the latch, so it can be seen that setFocus reached the application's
    // frame.
    Frame frame = new Frame() {
        public void toFront() {
          focused.countDown();
        }
      };
    // -tango.regParams carries aid, sid, AT and port joined by colons, for example "4:9:3:20001".
    TAgent appA = new TAgent(new TLAgentApplication(frame, new String[] {"-tango.regParams",
        ca.getAID() + ":" + ca.getSID() + ":" + AT + ":" + lbA.reg.getLocalPort()}));
    next(appletA, "addApplication " + ca.getAID() + " " + ca.getSID() + " " + AT);

    caB.sendCABToCS(new JoinMessage(AT, ca.getSID()));
    JaskMessage ask = (JaskMessage)next(appletA, 15);
    caA.sendCABToCS(new JansMessage(AT, ca.getSID(), ask.getUID(), 28));
    CommandMessage cb = (CommandMessage)next(appletB, 1);
    int before = receivers();
    TAgent appB = new TAgent(new TLAgentApplication(new String[] {"-tango.regParams",
        cb.getAID() + ":" + cb.getSID() + ":" + AT + ":" + lbB.reg.getLocalPort()}));
    // Starting B's agent adds exactly one receiver thread.
    assertEquals(before + 1, receivers());
    Channel five = new Channel();
    // B listens on channel 5; A's send on that channel must reach it with the bytes unchanged.
    appB.addTDataListener(5, five);
    supd(appletA, 23, ub);

    appA.send(5, new byte[] {4, 2});
    assertArrayEquals(new byte[] {4, 2}, five.got.poll(5, TimeUnit.SECONDS));

    caA.setFocus(ca.getAID());
    assertTrue(focused.await(5, TimeUnit.SECONDS));

    // Finishing B's application stops its receiver, polled every 50 ms for up to 5 s. Since the
    // starting count included A's receiver, exiting A's agent brings the count to one below it.
    caB.finish(cb.getAID());
    for (int i = 0; i < 100 && receivers() > before; i++)
      Thread.sleep(50);
    assertEquals(before, receivers());
    appA.exit();   // ends its link too
    for (int i = 0; i < 100 && receivers() >= before; i++)
      Thread.sleep(50);
    assertEquals(before - 1, receivers());
  }

  @Test
  public void startsApplicationsOutsideAndInsideTheBrowser() throws Exception {
    int server = Client.startServer();
    ControlApplet applet = new ControlApplet();
    LocalBase lb = base(21000);
    ControlApplication ca = loggedIn(lb, applet, server, "ida");
    next(applet, 12);
    // A Java class name is started in-process, and its registering brings "addApplication 41 42
    // 43" to the applet; the finally quits the PureJavaInterface whether or not that arrives.
    ca.startApplication(RegisteringApp.class.getName(), 41, 42, 43);
    try {
      next(applet, "addApplication 41 42 43");
    } finally {
      mellatix.tango.interfaces.PureJavaInterface.getPureJavaInterface().quit();
    }

    File dir = Files.createTempDirectory("apps").toFile();
    File args = new File(dir, "args");
    File recorder = new File(dir, "recorder");
    FileWriter w = new FileWriter(recorder);
    // The script writes its arguments to a temporary file and then renames it, so the poll below
    // never reads a half-written file.
    w.write("#!/bin/sh\necho \"$@\" > " + args.getPath() + ".tmp && mv " + args.getPath() + ".tmp " + args.getPath() + "\n");
    w.close();
    recorder.setExecutable(true);
    // The program name "recorder" is found in tango.applicationPath while java.vendor holds the
    // Netscape value; the vendor is restored in the finally.
    System.setProperty("tango.applicationPath", dir.getPath());
    String vendor = System.getProperty("java.vendor");
    System.setProperty("java.vendor", "Netscape Communications Corporation");
    try {
      ca.startApplication("recorder", 7, 8, 9);
    } finally {
      System.setProperty("java.vendor", vendor);
    }
    for (int i = 0; i < 100 && !args.exists(); i++)
      Thread.sleep(50);
    // The program gets -tango.regParams with aid 7, sid 8, AT 9 and the base's actual port.
    assertEquals("-tango.regParams 7:8:9:" + lb.reg.getLocalPort(),
        new String(Files.readAllBytes(args.toPath())).trim());
  }

  @Test
  public void proxySettingsFromTheNavigatorPreferences() throws Exception {
    base(0);   // the plug-in opens the log before it makes a CentralServer
    String home = System.getProperty("user.home");
    File dir = Files.createTempDirectory("home").toFile();
    // user.home points at an empty temporary directory, so at first there is no prefs.js and no
    // proxy property is set.
    System.setProperty("user.home", dir.getPath());
    String[] keys = {"network.proxy.type", "http.proxyHost", "http.proxyPort", "socksProxyHost", "socksProxyPort"};
    try {
      System.clearProperty("network.proxy.type");
      new CentralServer().setNavigatorProxyProperties();   // prints that there is no file
      assertNull(System.getProperty("network.proxy.type"));
      assertNull(System.getProperty("http.proxyHost"));

      // user_pref lines map network.proxy.http and http_port to http.proxyHost and http.proxyPort,
      // and the socks server and port to socksProxyHost and socksProxyPort, with numbers turned
      // into strings.
      FileWriter prefs = new FileWriter(new File(dir, "prefs.js"));
      prefs.write("user_pref(\"network.proxy.type\", 1);\n"
          + "user_pref(\"network.proxy.http\", \"web.example\");\n"
          + "user_pref(\"network.proxy.http_port\", 8080);\n"
          + "user_pref(\"network.hosts.socks_server\", \"socks.example\");\n"
          + "user_pref(\"network.hosts.socks_serverport\", 1080);\n");
      prefs.close();
      new CentralServer().setNavigatorProxyProperties();
      assertEquals("web.example", System.getProperty("http.proxyHost"));
      assertEquals("8080", System.getProperty("http.proxyPort"));
      assertEquals("socks.example", System.getProperty("socksProxyHost"));
      assertEquals("1080", System.getProperty("socksProxyPort"));
    } finally {
      // System properties outlive the test, so all five keys are cleared and user.home is
      // restored.
      for (String key : keys)
        System.clearProperty(key);
      System.setProperty("user.home", home);
    }
  }
}
