package mellatix.tango.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import browser.BrowserHost.ControlApplet;
import mellatix.tango.messages.WatchNet;
import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.server.Client;
import mellatix.tango.structures.ControlApplication;
import mellatix.tango.structures.LocalBase;
import peoplewatch.PeopleWatch;

/** Job 17: the Watcher and the PeopleWatch peer on localhost port 4403. */
public class WatcherTest {

  private static WatcherMessage next(PeopleWatch pw, byte type) throws Exception {
    // Each poll waits up to 20 seconds. Messages of other types are taken off the queue and
    // dropped, so a later call can't find them.
    for (WatcherMessage m = pw.received.poll(20, TimeUnit.SECONDS); m != null;
         m = pw.received.poll(20, TimeUnit.SECONDS))
      if (m.getWatcherType() == type)
        return m;
    throw new AssertionError("PeopleWatch did not receive " + type);
  }

  private static void waitStatus(ControlApplication ca, int status) throws Exception {
    // Tries up to 100 times, 50 ms apart (about 5 seconds), before the assert reports the last
    // status seen.
    for (int i = 0; i < 100 && ca.getPeopleWatchStatus() != status; i++)
      Thread.sleep(50);
    assertEquals(status, ca.getPeopleWatchStatus());
  }

  @Test
  public void watcherReportsToPeopleWatch() throws Exception {
    int server = Client.startServer();
    assertEquals(61, new ControlApplication().getPeopleWatchStatus());

    PeopleWatch pw = new PeopleWatch(4403, "Carla", "555-0100", "id42");
    pw.start();
    System.setProperty("tango.localPort", "0");
    ControlApplication ca = new LocalBase().reg.registerCA(new ControlApplet());
    waitStatus(ca, 62);
    assertEquals("Carla", ca.getServerInfo());
    assertEquals("555-0100", ca.getLoginInfo());
    assertEquals("id42", ca.getPasswordInfo());

    ca.openConnection("127.0.0.1", server);
    ca.userLoggedIn("alice");
    String connected = "127.0.0.1:" + server;
    byte[] data = next(pw, Watcher.USER_CONNECTED).getData();
    // The data holds length-prefixed strings: the address, then the user. For port 5000, data[0]
    // is 14 and the length of "alice" sits at data[15].
    assertEquals(connected, new String(data, 1, data[0]));
    assertEquals("alice", new String(data, 2 + data[0], data[1 + data[0]]));

    pw.close();
    // The new peer can bind the same port because PeopleWatch sets address reuse. The Watcher must
    // resend the open connection to it and take up the new details.
    PeopleWatch again = new PeopleWatch(4403, "Dan", "555-0199", "id7");
    again.start();
    data = next(again, Watcher.USER_CONNECTED).getData();
    assertEquals(connected, new String(data, 1, data[0]));
    for (int i = 0; i < 100 && !"Dan".equals(ca.getServerInfo()); i++)
      Thread.sleep(50);
    assertEquals("Dan", ca.getServerInfo());

    ca.closeConnection();
    assertNotNull(next(again, Watcher.USER_DISCONNECTED));

    // A pinger on a separate socket must get a PING through to the peer.
    Socket s = new Socket("127.0.0.1", 4403);
    WatchPinger pinger = new WatchPinger(new WatchNet(s), 100);
    new Thread(pinger).start();
    assertNotNull(next(again, Watcher.PING));
    pinger.stop();
    s.close();
    again.close();
  }
}
