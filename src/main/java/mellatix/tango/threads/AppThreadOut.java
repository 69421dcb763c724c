/*
 * Owns a MessageQueue and a thread, started by the constructor, that takes each queued message and
 * writes it to the socket as an AppEventMessage frame. stop() sets the exit flag and unblocks the
 * queue, so a waiting getMessage returns and the loop ends.
 */
package mellatix.tango.threads;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.structures.MessageQueue;
import mellatix.tango.test.Log;

/**
 * Sends the queued messages to a local Java application as [type][len][data] frames.
 */
public class AppThreadOut implements Runnable {
  private static final String CL = "AppThreadOut";
  private MessageQueue q = new MessageQueue();
  private DataOutputStream out;
  private boolean exit = false;

  public AppThreadOut(Socket s) {
    try {
      out = new DataOutputStream(s.getOutputStream());
    } catch (IOException e) {
      Log.err.println(CL + ": " + e, 2);
    }
    new Thread(this, "AppThreadOut:" + hashCode()).start();
  }

  public void run() {
    while (!exit) {
      Message m = q.getMessage();
      // The flag is checked again after the wake-up, so whatever the unblocked queue returns after
      // stop() is not sent.
      if (exit)
        break;
      try {
        ((AppEventMessage)m).send(out);
      } catch (IOException e) {
        Log.err.println(CL + ": problems with sending!: " + e, 2);
      }
    }
  }

  public void putMessage(Message m) {
    q.putMessage(m);
  }

  public void stop() {
    exit = true;
    q.unblock();
  }
}
