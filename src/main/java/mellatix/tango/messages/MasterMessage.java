/*
 * Holds one SID as a MASTER message. send writes it after the type int, and the stream constructor
 * reads only the SID.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class MasterMessage extends Message {
  private static final String CL = "MasterMessage";

  private int SID;

  public MasterMessage(int SID_) {
    SID = SID_;
    type = Const.MASTER;
  }


  MasterMessage(DataInputStream inStream) throws IOException {
    SID = inStream.readInt();
    type = Const.MASTER;
  }


  /**
   * The reader must take the SID in this place, right after the type int, so that both sides stay
   * aligned.
   */
  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.MASTER);
    outStream.writeInt(SID);
    outStream.flush();
  }


  public int getSID() {return SID;}

  public String toString() {
    return CL + "[" + "SID=" + SID + "]";
  }
}
