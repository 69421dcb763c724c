/*
 * Sends queued messages over a WatchNet connection from its own thread, and starts a WatchPinger
 * thread on the same connection. putMessage feeds the queue and run takes and sends each message.
 * stop ends both threads and closes the connection.
 */
package mellatix.tango.threads;

import java.io.IOException;
import java.net.Socket;

import mellatix.tango.messages.Message;
import mellatix.tango.messages.WatchNet;
import mellatix.tango.structures.MessageQueue;
import mellatix.tango.test.Log;

/**
 * Thread handling messagequeue. Sends messages to the network
 * from the message queue.
 */
class WatchThreadOut implements Runnable {
  private static final String CL = "WatchThreadOut";
  private MessageQueue q;
  private WatchNet n;
  private Thread th;
  private boolean exit;
  static int number = 1;
  /**
   * Read before the constructor's increment, so the first instance is numbered 1.
   */
  int thisno = number;
  private Thread pinger;
  
  public WatchThreadOut(Socket s) {
    number++;
    n=new WatchNet(s);
    q=new MessageQueue();
    th=new Thread(this,"WatchThreadOut:"+this.hashCode());
    exit=false;
    th.start();
    // The pinger shares the connection object with the sending thread.
    pinger=new Thread(new WatchPinger(n,600000),"Pinger:"+this.hashCode());
    pinger.start();
  }
    
  public void run() {
    Message m;
    Log.out.println("WatchThreadOut.run(): "+thisno, 2);
    while (!exit) {
      m=q.getMessage(); // blocks on queue until retrieved.
      if (exit) break; // woken by stop()
      try {
        n.send(m);
      }
      catch (IOException ex) {
        // Send errors are logged with a stack trace, and the loop keeps running.
        Log.err.println(CL+": error sending message: "+ex, 2);
        ex.printStackTrace(Log.err);
      }
    }
  }
      
  public synchronized void putMessage(Message m) {
    q.putMessage(m);
  }

  public void stop() {
    // Setting the flag before unblocking lets the woken worker exit without sending.
    exit=true;
    q.unblock();
    pinger.stop();
    n.close();
  }
}
