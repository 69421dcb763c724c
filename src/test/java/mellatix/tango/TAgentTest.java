/*
 * Tests TAgent. main must print exactly the version description, and two TAgents over TLAgentFake
 * must share data through a FakeServer on a free port. Bad start parameters must raise
 * TangoException with the given messages. The data test counts live threads whose names start with
 * "TAgent[" before and after, so agents left running after exit() make it fail.
 */
package mellatix.tango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import fakeserver.FakeServer;
import mellatix.tango.fake.TLAgentFake;

/** Jobs 10 and 11: the version, and TAgent over TLAgentFake against the fake server. */
public class TAgentTest {

  @Test
  public void mainPrintsTheVersion() {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      TAgent.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    assertEquals(TAgent.getVersionDescription().trim(), out.toString().trim());
    assertTrue(out.toString().contains(TAgent.getVersion()));
  }

  private static class Channel implements TDataListener {
    /**
     * Bounded at 10: add throws if more than ten payloads arrive without being polled.
     */
    final BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(10);
    public void receive(byte[] data) {
      got.add(data);
    }
  }

  private static int queueThreads() {
    int n = 0;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("TAgent[") && t.isAlive())
        n++;
    return n;
  }

  @Test
  public void twoFakeAgentsShareData() throws Exception {
    // Port 0 lets the fake server pick a free port, which getPort reads back for the agents'
    // address.
    FakeServer server = new FakeServer(0);
    server.setDaemon(true);
    server.start();
    String where = "127.0.0.1:" + server.getPort();
    int before = queueThreads();

    TAgent first = new TAgent(new TLAgentFake(new String[] {"-tango.fakeServer", where}));
    Thread.sleep(200);   // the first to connect is master
    TAgent second = new TAgent(new TLAgentFake(where));
    Channel five = new Channel(), six = new Channel();
    second.addTDataListener(5, five);
    second.addTDataListener(6, six);

    assertTrue(first.isMaster());
    assertFalse(second.isMaster());

    first.send(5, new byte[] {1, 2, 3});
    // Delivery runs on another thread, so poll waits up to five seconds; a null result fails the
    // comparison.
    assertArrayEquals(new byte[] {1, 2, 3}, five.got.poll(5, TimeUnit.SECONDS));
    assertEquals(0, six.got.size());

    assertEquals("ben", second.getUserName());
    assertEquals("ben", first.getMasterName());
    assertEquals("jerry", second.getMasterName());
    assertArrayEquals(new String[] {"ben", "jerry"}, second.getParticipantsNames());
    assertEquals(new Rectangle(-1, -1, 600, 400), second.getGeometry());

    assertEquals(before + 4, queueThreads());
    first.exit();
    second.exit();
    // exit() is expected to end the agents' threads; this waits at most 50 × 50 ms, 2.5 s, for the
    // count to fall back.
    for (int i = 0; i < 50 && queueThreads() > before; i++)
      Thread.sleep(50);
    assertEquals(before, queueThreads());
  }

  @Test
  public void fakeAgentNeedsItsServer() {
    try {
      new TLAgentFake(new String[] {"-other", "x"});
      fail("no fake server named");
    } catch (TangoException e) {
      assertEquals("missing parameter: tango.fakeServer", e.getMessage());
    }
    try {
      // -tango.regParams takes four colon-separated values; giving two must raise a format error.
      new TLAgentApplication(new String[] {"-tango.regParams", "1:2"});
      fail("registered with two of the four parameters");
    } catch (TangoException e) {
      assertEquals("format error: 1:2", e.getMessage());
    }
  }
}
