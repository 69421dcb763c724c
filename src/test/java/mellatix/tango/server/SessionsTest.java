/*
 * Exercises the server's session protocol over real sockets, with each Client logged in as its own
 * user. The helpers chain the usual steps. open sends JOIN with sid 0 and reports STARTED for the
 * COMMAND it gets. join has the master answer the JASK it receives. drain sends an empty APPSET
 * and collects everything before its type-59 answer, so a test can check what did not arrive
 * without waiting for a timeout. Five tests talk to the port Client.startServer returns. The
 * keep-alive test wires ComThread, DbThread, Timeout and ThreadIn by hand, and the meta test uses
 * a TangoServer and listener of its own.
 */
package mellatix.tango.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

import mellatix.tango.messages.AppSetMessage;
import mellatix.tango.messages.AppSetUpdateMessage;
import mellatix.tango.messages.CommandMessage;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.FinishMessage;
import mellatix.tango.messages.GroupEventMessage;
import mellatix.tango.messages.JansMessage;
import mellatix.tango.messages.JaskMessage;
import mellatix.tango.messages.JoinMessage;
import mellatix.tango.messages.LogaccMessage;
import mellatix.tango.messages.LoginMessage;
import mellatix.tango.messages.MansMessage;
import mellatix.tango.messages.MaskMessage;
import mellatix.tango.messages.MasterMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.messages.PingMessage;
import mellatix.tango.messages.RansMessage;
import mellatix.tango.messages.RaskMessage;
import mellatix.tango.messages.ResetMessage;
import mellatix.tango.messages.RjoinMessage;
import mellatix.tango.messages.StartedMessage;
import mellatix.tango.messages.SupdMessage;
import mellatix.tango.meta.TangoMetaAgent;
import mellatix.tango.structures.UserRegistry;
import mellatix.tango.threads.ComThread;
import mellatix.tango.threads.DbThread;
import mellatix.tango.threads.ThreadIn;
import mellatix.tango.threads.ThreadOut;
import mellatix.tango.threads.Timeout;

/** Jobs 3 to 8: sessions, master change, events, keep-alive, application sets, meta registration. */
public class SessionsTest {

  /**
   * Application type sent in every JOIN, JANS, RJOIN and RANS here; the first test checks that the
   * COMMAND carries it back.
   */
  private static final int AT = 7;

  /** A opens and starts a session; returns A's COMMAND. */
  private static CommandMessage open(Client a) throws IOException {
    // Sid 0 gets back a COMMAND for a fresh session, whereas a nonzero sid, as in join, makes the
    // master receive a JASK instead.
    a.send(new JoinMessage(AT, 0));
    CommandMessage cmd = (CommandMessage)a.expect(1);
    // STARTED echoes the aid and sid of the COMMAND just received.
    a.send(new StartedMessage(cmd.getAID(), cmd.getSID()));
    return cmd;
  }

  /** B asks to join A's session, A agrees; returns B's COMMAND. */
  private static CommandMessage join(Client a, Client b, int sid) throws IOException {
    b.send(new JoinMessage(AT, sid));
    // The JASK goes to the master and names the asking user; that uid goes back in the JANS to say
    // whom A admits.
    JaskMessage ask = (JaskMessage)a.expect(15);
    a.send(new JansMessage(AT, sid, ask.getUID(), 28));
    // B's COMMAND comes only after A's JANS; B must still send its own STARTED, which each caller
    // does.
    return (CommandMessage)b.expect(1);
  }

  /** The messages a client gets until the answer to an APPSET it sends now. */
  private static Vector<Message> drain(Client c, int uid) throws IOException {
    // The empty APPSET acts as an end mark: everything read before its type-59 answer is kept, and
    // the answer itself is dropped.
    c.send(new AppSetMessage(uid, new Vector()));
    Vector<Message> got = new Vector<Message>();
    for (Message m = c.net.receive(); m.getType() != 59; m = c.net.receive())
      got.addElement(m);
    return got;
  }

  @Test
  public void sessionsOpenJoinStartFinishAndReset() throws Exception {
    int port = Client.startServer();
    Client a = new Client(port), b = new Client(port), c = new Client(port);
    // All three users log in before the session exists, so each can receive the updates that
    // follow.
    int ua = a.login("sa"), ub = b.login("sb"), uc = c.login("sc");

    CommandMessage ca = open(a);
    assertEquals(AT, ca.getAT());
    // B, outside the session, hears of A's session through updates 23 and 25 for A; A also gets
    // update 25, whose sid must match its COMMAND.
    b.expectSupd(23, ua);
    b.expectSupd(25, ua);
    assertEquals(ca.getSID(), a.expectSupd(25, ua).getSID());

    CommandMessage cb = join(a, b, ca.getSID());
    assertEquals(ca.getSID(), cb.getSID());
    // A joined user shares the sid but gets an aid of its own.
    assertTrue(cb.getAID() != ca.getAID());
    b.send(new StartedMessage(cb.getAID(), cb.getSID()));
    // B's STARTED is reported to A as update 23 for B.
    a.expectSupd(23, ub);

    // the master invites C, who answers yes; C resets the application it has not started
    a.send(new RjoinMessage(AT, ca.getSID(), uc));
    // The RASK reaches the invited user C carrying the uid of the master who invited it.
    RaskMessage rask = (RaskMessage)c.expect(5);
    assertEquals(ua, rask.getUID());
    // C's RANS names C and the master A; C then gets a COMMAND for the same session.
    c.send(new RansMessage(AT, ca.getSID(), 28, uc, ua));
    assertEquals(ca.getSID(), ((CommandMessage)c.expect(1)).getSID());
    c.send(new ResetMessage(ca.getSID()));
    // After the RESET, C's fresh JOIN to that sid takes the ordinary route and reaches A as a JASK
    // with C's uid.
    c.send(new JoinMessage(AT, ca.getSID()));
    assertEquals(uc, ((JaskMessage)a.expect(15)).getUID());

    // When A finishes its application, B gets update 24 with uid 0 and the session's sid.
    a.send(new FinishMessage(ca.getAID()));
    assertEquals(ca.getSID(), b.expectSupd(24, 0).getSID());

    // A user who logs in after the finish drains its queue; every update it received must be of
    // type 26, so no other kind of session update reaches it.
    Client d = new Client(port);
    int ud = d.login("sd");
    for (Message m : drain(d, ud))
      if (m.getType() == 7)
        assertTrue(((SupdMessage)m).getUpdateType() == 26);
  }

  /** Only the master lets a user in, only an invited user joins by RANS, only the owner starts an application. */
  @Test
  public void sessionRightsAreChecked() throws Exception {
    int port = Client.startServer();
    Client a = new Client(port), b = new Client(port), c = new Client(port);
    int ua = a.login("ra"), ub = b.login("rb"), uc = c.login("rc");
    CommandMessage ca = open(a);
    // C asks to join and A gets the JASK, but A never answers it.
    c.send(new JoinMessage(AT, ca.getSID()));
    a.expect(15);
    // B is neither master nor invited, yet tries three steps: a JANS admitting C, a RANS with no
    // RJOIN behind it, and a STARTED for A's application.
    b.send(new JansMessage(AT, ca.getSID(), uc, 28));
    b.send(new RansMessage(AT, ca.getSID(), 28, ub, ua));
    b.send(new StartedMessage(ca.getAID(), ca.getSID()));
    // None of B's attempts may bring B a COMMAND.
    for (Message m : drain(b, ub))
      assertTrue(m.getType() != 1);
    // C must get no COMMAND from B's JANS, and no update 23 about B.
    for (Message m : drain(c, uc))
      assertTrue(m.getType() != 1 && !(m.getType() == 7 && ((SupdMessage)m).getUpdateType() == 23 && ((SupdMessage)m).getUID() == ub));
  }

  @Test
  public void masterChange() throws Exception {
    int port = Client.startServer();
    Client a = new Client(port), b = new Client(port);
    int ua = a.login("ma"), ub = b.login("mb");
    CommandMessage ca = open(a);
    CommandMessage cb = join(a, b, ca.getSID());
    b.send(new StartedMessage(cb.getAID(), cb.getSID()));

    // A joined member asks for the master role; the MASK goes to the current master A and names B.
    b.send(new MasterMessage(ca.getSID()));
    MaskMessage mask = (MaskMessage)a.expect(9);
    assertEquals(ub, mask.getUID());
    // Once A agrees, B gets update 25 whose param is the new master's login name.
    a.send(new MansMessage(ca.getSID(), ub, 28));
    assertEquals("mb", b.expectSupd(25, ub).getParam());
  }

  @Test
  public void eventsControlEventsAndGroupEvents() throws Exception {
    int port = Client.startServer();
    Client a = new Client(port), b = new Client(port), c = new Client(port);
    int ua = a.login("ea"), ub = b.login("eb"), uc = c.login("ec");
    CommandMessage ca = open(a);
    CommandMessage cb = join(a, b, ca.getSID());
    b.send(new StartedMessage(cb.getAID(), cb.getSID()));
    a.expectSupd(23, ub);

    // A's event reaches B readdressed to B's own aid, with the data bytes unchanged.
    a.send(new EventMessage(ca.getAID(), new byte[] {1, 2}));
    EventMessage ev = (EventMessage)b.expect(3);
    assertEquals(cb.getAID(), ev.getAID());
    assertEquals(2, ev.getData()[1]);

    // With the negative aid -7, the event goes to C as well, though C joined nothing, and keeps -7
    // as its aid.
    a.send(new EventMessage(-7, new byte[] {9}));
    assertEquals(-7, ((EventMessage)b.expect(3)).getAID());
    assertEquals(-7, ((EventMessage)c.expect(3)).getAID());

    // The group event lists only B's uid, so B gets it under its aid and C's drain must hold no
    // event.
    a.send(new GroupEventMessage(ca.getAID(), new int[] {ub}, new byte[] {5}));
    assertEquals(cb.getAID(), ((EventMessage)b.expect(3)).getAID());
    for (Message m : drain(c, uc))
      assertTrue(m.getType() != 3);
  }

  @Test
  public void silentUsersTimeOutAndBrokenConnectionsLogOut() throws Exception {
    // The port started here goes unused. The connections below reach the listener and are served
    // by a hand-built ComThread, DbThread and a 600 ms Timeout, with a new UserRegistry for each
    // ThreadIn.
    Client.startServer();
    ServerSocket listener = new ServerSocket(0);
    ComThread com = new ComThread();
    com.start();
    DbThread db = new DbThread(false, null);
    Timeout timeout = new Timeout(600, com);
    Client[] clients = new Client[3];
    for (int i = 0; i < clients.length; i++) {
      clients[i] = new Client(listener.getLocalPort());
      // Each Client connects before accept, so every accepted socket pairs with the client made
      // just before it.
      Socket s = listener.accept();
      new ThreadIn(com, db, new ThreadOut(s), s, timeout, new UserRegistry());
    }
    Client pinger = clients[0], silent = clients[1], closing = clients[2];
    int up = pinger.login("tp"), us = silent.login("ts"), uc = closing.login("tc");

    // Closing a client's socket logs its user out; the pinger gets update 27 for it, as after a
    // LOGOUT.
    closing.close();
    pinger.expectSupd(27, uc);
    // A socket never connected and already closed makes ThreadOut throw IOException.
    Socket closed = new Socket();
    closed.close();
    try {
      new ThreadOut(closed);
      fail("a closed socket made a connection");
    } catch (IOException e) {
      // that connection alone is refused
    }

    // the pinger only answers the server's PINGs, for three periods; were it logged out, the
    // PINGs would stop and receive() would time out
    long end = System.currentTimeMillis() + 1800;
    int gone = 0;
    while (System.currentTimeMillis() < end) {
      // Anything other than PINGs and update 27 is ignored. The closing user's 27 was consumed
      // above, so the 27 seen here must be the silent user's.
      Message m = pinger.net.receive();
      if (m.getType() == 51)
        pinger.send(new PingMessage());
      else if (m.getType() == 7 && ((SupdMessage)m).getUpdateType() == 27)
        gone = ((SupdMessage)m).getUID();
    }
    assertEquals(us, gone);
    drain(pinger, up);   // still logged in: the APPSET is answered
    listener.close();
  }

  @Test
  public void applicationSets() throws Exception {
    int port = Client.startServer();
    Client a = new Client(port), b = new Client(port);
    int ua = a.login("aa"), ub = b.login("ab");
    Vector set = new Vector();
    set.addElement("whiteboard");
    // A's own answer holds an empty table, since no other set is known yet. B receives A's set as
    // an APPSET tagged with A's uid.
    a.send(new AppSetMessage(ua, set));
    assertTrue(((AppSetUpdateMessage)a.expect(59)).getSetTable().isEmpty());
    AppSetMessage toB = (AppSetMessage)b.expect(58);
    assertEquals(ua, toB.getUID());
    assertEquals(set, toB.getSet());

    // B's empty set fetches the table, keyed by Integer uid, now holding A's set.
    b.send(new AppSetMessage(ub, new Vector()));
    assertEquals(set, ((AppSetUpdateMessage)b.expect(59)).getSetTable().get(new Integer(ua)));

    Vector dated = new Vector();   // a set holds strings and numbers only: the server drops b
    dated.addElement(new java.util.Date());
    b.send(new AppSetMessage(ub, dated));
    // A learns that B was dropped through update 27 for B.
    a.expectSupd(27, ub);
  }

  @Test
  public void metaRegistration() throws Exception {
    Client.startServer();
    TangoServer owner = new TangoServer(0);
    ServerSocket meta = new ServerSocket(0);
    // metaRegister opens one connection to the meta listener; accepting and closing it is all this
    // step needs.
    owner.metaRegister("127.0.0.1", meta.getLocalPort());
    meta.accept().close();

    TangoMetaAgent agent = new TangoMetaAgent(owner, "127.0.0.1", meta.getLocalPort());
    // The agent's link is the next connection accepted; the 5 s read timeout stops a missing frame
    // from hanging the test.
    Socket link = meta.accept();
    link.setSoTimeout(5000);
    // The frame is a 4-byte length followed by the body, so "hello" arrives as 5 and then five
    // bytes.
    agent.send("hello".getBytes());
    DataInputStream in = new DataInputStream(link.getInputStream());
    assertEquals(5, in.readInt());
    byte[] body = new byte[5];
    in.readFully(body);
    assertEquals("hello", new String(body));
    // exit closes the agent's link, so the next read sees end of stream, -1.
    agent.exit();
    assertEquals(-1, in.read());

    int closed = meta.getLocalPort();
    // Once the listener is closed, an agent for that port fails with an IOException naming host
    // and port.
    meta.close();
    try {
      new TangoMetaAgent(owner, "127.0.0.1", closed);
      fail("connected to a closed port");
    } catch (IOException e) {
      assertEquals("cannot connect to 127.0.0.1:" + closed, e.getMessage());
    }
  }
}
