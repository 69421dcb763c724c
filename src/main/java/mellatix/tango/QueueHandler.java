package mellatix.tango;

import java.util.Vector;

/** A queue with its own thread: items added are handed, in order, to the handler.
  * Items added before the thread starts are kept for it.
  */
public class QueueHandler implements Runnable {
  private String name;
  private Handler handler;
  private Vector queue = new Vector();
  private boolean running = false;
  private boolean stopped = false;

  public QueueHandler(String name, Handler handler) {
    this.name = name;
    this.handler = handler;
  }

  public void run() {
    synchronized (this) {
      running = true;
    }
    while (true) {
      Object item;
      synchronized (this) {
        while (queue.isEmpty() && !stopped) {
          try {
            wait();
          } catch (InterruptedException e) {
            stopped = true;
          }
        }
        if (stopped) {
          running = false;
          return;
        }
        item = queue.firstElement();
        queue.removeElementAt(0);
      }
      handler.handle(item);
    }
  }

  public synchronized void add(Object item) {
    queue.addElement(item);
    notifyAll();
  }

  public synchronized void stop() {
    stopped = true;
    notifyAll();
  }

  public synchronized boolean isRunning() {
    return running;
  }

  public String getName() {
    return name;
  }
}
