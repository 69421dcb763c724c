/*
 * Reads frames from the stream in a loop on its own thread: an int type, an int length, then that
 * many bytes, each handed to the agent as an AppEventMessage. The loop ends when any read fails,
 * end of stream included, and the exception is printed.
 */
package mellatix.tango;

import java.io.DataInputStream;
import java.io.IOException;

import mellatix.tango.messages.AppEventMessage;

/** Reads the local base's [type][len][data] frames for a TLAgentApplication. */
final class TLAgentApplicationReceiver extends Thread {
  private DataInputStream inStream;
  private TLAgentApplication agent;

  TLAgentApplicationReceiver(String name, DataInputStream inStream, TLAgentApplication agent) {
    super(name);
    this.inStream = inStream;
    this.agent = agent;
  }

  public void run() {
    try {
      while (true) {
        int type = inStream.readInt();
        byte[] data = new byte[inStream.readInt()];
        inStream.readFully(data);
        agent.receive(new AppEventMessage(type, data));
      }
    } catch (IOException e) {
      System.err.println(getName() + ": " + e);
    }
  }
}
