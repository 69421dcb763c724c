package mellatix.tango.structures;

import java.util.Vector;

import mellatix.tango.messages.Message;

/**
 * Blocking queue of messages: getMessage waits until a message is put or unblock is called.
 */
public class MessageQueue {
  private Vector queue = new Vector();
  private boolean unblocked = false;

  public synchronized void putMessage(Message m) {
    queue.addElement(m);
    notifyAll();
  }

  /** Returns the oldest message, or null once unblock was called and the queue is empty. */
  public synchronized Message getMessage() {
    while (queue.isEmpty() && !unblocked) {
      try {
        wait();
      } catch (InterruptedException e) {
        return null;
      }
    }
    if (queue.isEmpty())
      return null;
    Message m = (Message)queue.firstElement();
    queue.removeElementAt(0);
    return m;
  }

  public synchronized void clear() {
    queue.removeAllElements();
  }

  public synchronized void unblock() {
    unblocked = true;
    notifyAll();
  }
}
