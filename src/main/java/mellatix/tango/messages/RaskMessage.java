/*
 * Holds AT, SID and UID as a RASK message. send writes them after the type int, and the stream
 * constructor reads only these three, in the same order.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class RaskMessage extends Message {
  private static final String CL = "RaskMessage";

  private int AT;
  private int SID;
  private int UID;

  public RaskMessage(int AT_, int SID_, int UID_) {
    AT = AT_;
    SID = SID_;
    UID = UID_;
    type = Const.RASK;
  }


  RaskMessage(DataInputStream inStream) throws IOException {
    AT = inStream.readInt();
    SID = inStream.readInt();
    UID = inStream.readInt();
    type = Const.RASK;
  }


  /**
   * This writes 16 bytes: RASK, AT, SID, UID. Any change to this order must also be made in the
   * stream constructor.
   */
  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.RASK);
    outStream.writeInt(AT);
    outStream.writeInt(SID);
    outStream.writeInt(UID);
    outStream.flush();
  }


  public int getAT() {return AT;}
  public int getSID() {return SID;}
  public int getUID() {return UID;}

  public String toString() {
    return CL + "[" + "AT=" + AT + ","
      + "SID=" + SID + ","
      + "UID=" + UID + "]";
  }
}
