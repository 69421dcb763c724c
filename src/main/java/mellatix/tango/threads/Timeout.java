/*
 * Times out silent users. A daemon thread, started by the constructor, wakes every quarter period
 * and logs out with TIMEOUT each registered user whose last response is at least one period old.
 * It then queues a PingMessage on every ThreadOut the ComThread holds. newUser registers a
 * protocol and starts its clock, userResponded refreshes it, and userRemoved drops both entries.
 */
package mellatix.tango.threads;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.PingMessage;
import mellatix.tango.protocols.ServerProtocol;
import mellatix.tango.test.Log;

/**
 * Pings the users of the ComThread several times a period and logs out (reason 53) each user whose
 * PING has not come back within the period. Starts itself.
 */
public class Timeout extends Thread {
  private static final String CL = "Timeout";

  private int period;
  private ComThread c;
  private Hashtable protocols = new Hashtable();   // UID -> ServerProtocol
  private Hashtable lastSeen = new Hashtable();    // UID -> Long

  public Timeout(int period, ComThread c) {
    super("Timeout");
    this.period = period;
    this.c = c;
    setDaemon(true);
    start();
  }

  public void run() {
    while (true) {
      try {
        // Example: period 4000 sleeps 1000 ms, so a silent user is dropped 4 to 5 seconds after
        // its last response. Any period below 4 still sleeps 1 ms.
        sleep(Math.max(period / 4, 1));
      } catch (InterruptedException e) {
        return;
      }
      long now = System.currentTimeMillis();
      // Silent UIDs are gathered first and logged out after the scan, so no logout changes
      // lastSeen while its keys are being enumerated.
      Vector silent = new Vector();
      Enumeration uids = lastSeen.keys();
      while (uids.hasMoreElements()) {
        Object uid = uids.nextElement();
        Long seen = (Long)lastSeen.get(uid);
        if (seen != null && now - seen.longValue() >= period)
          silent.addElement(uid);
      }
      for (int i = 0; i < silent.size(); i++) {
        ServerProtocol p = (ServerProtocol)protocols.get(silent.elementAt(i));
        if (p != null) {
          Log.out.println(CL + ": UID=" + silent.elementAt(i) + " timed out", 2);
          p.logout(Const.TIMEOUT);
        }
      }
      Enumeration outs = c.getAllThreads();
      while (outs.hasMoreElements())
        ((ThreadOut)outs.nextElement()).putMessage(new PingMessage());
    }
  }

  public void newUser(int uid, ServerProtocol p) {
    protocols.put(new Integer(uid), p);
    userResponded(uid);
  }

  public void userResponded(int uid) {
    // Only registered users are timed, so a late response from a removed user does not bring its
    // entry back.
    if (protocols.containsKey(new Integer(uid)))
      lastSeen.put(new Integer(uid), new Long(System.currentTimeMillis()));
  }

  public void userRemoved(int uid) {
    protocols.remove(new Integer(uid));
    lastSeen.remove(new Integer(uid));
  }
}
