package mellatix.tango.threads;

import java.util.Enumeration;
import java.util.Hashtable;

import mellatix.tango.messages.EventMessage;
import mellatix.tango.structures.MessageQueue;
import mellatix.tango.structures.SessionTable;

/**
 * Holds the ThreadOut of every logged-in user and the session table, and passes the events put
 * here on to the other applications of the sender's session.
 */
public class ComThread extends Thread {

  private Hashtable threads = new Hashtable();   // UID -> ThreadOut
  private SessionTable sessionTable = new SessionTable();
  private MessageQueue q = new MessageQueue();

  public ComThread() {
    super("ComThread");
  }

  public void run() {
    while (true)
      sessionTable.sendEvent((EventMessage)q.getMessage());
  }

  public void putMessage(EventMessage msg) {
    q.putMessage(msg);
  }

  public void addThread(ThreadOut out, int uid) {
    threads.put(new Integer(uid), out);
  }

  public void removeThread(int uid) {
    threads.remove(new Integer(uid));
  }

  /** The user's ThreadOut, or null if the user is not logged in. */
  public ThreadOut getThread(int uid) {
    return (ThreadOut)threads.get(new Integer(uid));
  }

  public Enumeration getAllThreads() {
    return threads.elements();
  }

  public SessionTable getSessionTable() {
    return sessionTable;
  }
}
