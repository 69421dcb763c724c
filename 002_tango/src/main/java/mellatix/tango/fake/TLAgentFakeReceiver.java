/*
 * Reads server packets on its own thread and passes them to a TLAgentFake. Each packet starts with
 * a type byte: data packets carry an int length and a payload, and two types with no payload
 * switch the agent's master role.
 */
package mellatix.tango.fake;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

class TLAgentFakeReceiver extends Thread {
  private static final String CL = "TLAgentFakeReceiver";
  private static final String CL2 = "FTA";
  DataInputStream in;
  TLAgentFake client;

  public TLAgentFakeReceiver(DataInputStream inStream, TLAgentFake agent) {
    in = inStream;
    client = agent;
  }


  public void run() {
    try {
      while (true) {
        // Type bytes other than 17, 18 and 19 are skipped and nothing more is read, so the next
        // byte is taken as a new type. The loop ends only when a read fails.
        byte type = in.readByte();
        // 17: data packet, 18: master, 19: slave
        if (type == 17) {
          int length = in.readInt();
          byte[] data = new byte[length];
          in.readFully(data);
          client.receive(data);
        }
        else if (type == 18) {
          System.out.println(CL2+": < MASTER");
          client.setMaster(true);
        }
        else if (type == 19) {
          System.out.println(CL2+": < SLAVE");
          client.setMaster(false);
        }
      }
    }
    catch (EOFException eofe) {
      System.err.println(CL2+": Server disconnected!");
      return;
    }
    catch (IOException ioe) {
      System.err.println(CL2+": "+ioe);
      ioe.printStackTrace();
    }
  }


  public String toString() {
    return CL+"[]";
  }
}
