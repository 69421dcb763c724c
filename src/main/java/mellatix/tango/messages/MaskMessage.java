/*
 * Holds SID and UID as a MASK message. send writes them after the MASK type int, and the stream
 * constructor reads the two back once the type int has been consumed.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class MaskMessage extends Message {
  private static final String CL = "MaskMessage";

  private int SID;
  private int UID;

  public MaskMessage(int SID_, int UID_) {
    SID = SID_;
    UID = UID_;
    type = Const.MASK;
  }


  MaskMessage(DataInputStream inStream) throws IOException {
    SID = inStream.readInt();
    UID = inStream.readInt();
    type = Const.MASK;
  }


  /**
   * This writes 12 bytes: type, SID, UID. The flush pushes them out at once instead of leaving
   * them in the buffer.
   */
  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.MASK);
    outStream.writeInt(SID);
    outStream.writeInt(UID);
    outStream.flush();
  }


  public int getSID() {return SID;}
  public int getUID() {return UID;}

  public String toString() {
    return CL + "[" + "SID=" + SID + ","
      + "UID=" + UID + "]";
  }
}
