/*
 * Holds AID and SID as a STARTED message. send writes them after the type int, and the stream
 * constructor reads both back, AID first.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class StartedMessage extends Message {
  private static final String CL = "StartedMessage";

  private int AID;
  private int SID;

  public StartedMessage(int AID_, int SID_) {
    AID = AID_;
    SID = SID_;
    type = Const.STARTED;
  }


  StartedMessage(DataInputStream inStream) throws IOException {
    AID = inStream.readInt();
    SID = inStream.readInt();
    type = Const.STARTED;
  }


  /**
   * This writes 12 bytes: STARTED, AID, SID. Reading SID before AID would swap the two values
   * without any error.
   */
  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.STARTED);
    outStream.writeInt(AID);
    outStream.writeInt(SID);
    outStream.flush();
  }


  public int getAID() {return AID;}
  public int getSID() {return SID;}

  public String toString() {
    return CL + "[" + "AID=" + AID + ","
      + "SID=" + SID + "]";
  }
}
