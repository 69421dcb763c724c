/*
 * Queues outgoing messages and writes them to a socket from a worker thread that the constructor
 * starts. Callers add messages with putMessage, run takes and sends each one, and stop sets the
 * exit flag and then unblocks the queue so the worker ends.
 */
package mellatix.tango.threads;

import java.io.IOException;
import java.net.Socket;

import mellatix.tango.messages.Message;
import mellatix.tango.messages.Net;
import mellatix.tango.structures.MessageQueue;
import mellatix.tango.test.Log;

/**
 * Thread handling messagequeue. Sends messages to the network
 * from the message queue.
 */
public class ThreadOut implements Runnable {
  private static final String CL = "ThreadOut";
  private MessageQueue q;
  private Net n;
  private Thread th;
  private boolean exit;
  static int number = 1;
  /**
   * Set before the constructor's increment runs, so instances get 1, 2, 3 in creation order.
   */
  int thisno = number;
  
  public ThreadOut(Socket s) throws IOException {
    number++;
    n=new Net(s);
    q=new MessageQueue();
    th=new Thread(this,"ThreadOut:"+this.hashCode());
    exit=false;
    th.start();
  }
    
  public void run() {
    Message m;
    while (!exit) {
      m=q.getMessage(); // blocks on queue until retrieved.
      if (exit) break; // woken by stop()
      try {
        n.send(m);
      }
      catch (IOException ex) {
        // A failed send is only logged, and the loop goes on to the next message.
        Log.err.println(CL+"."+thisno+": problems with sending!: "+ex, 2);
      }
    }
  }
      
  public synchronized void putMessage(Message m) {
    q.putMessage(m);
  }

  public synchronized void stop() {
    System.out.flush();
    // The flag must be set before unblocking so the woken worker sees it and breaks instead of
    // sending.
    exit=true;
    q.unblock();
  }
}
