/*
 * Holds SID, UID and Answer as a MANS message. send writes them as four ints, type first. The
 * stream constructor reads only the last three, so the caller must already have consumed the type
 * int to pick this class.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class MansMessage extends Message {
  private static final String CL = "MansMessage";

  private int SID;
  private int UID;
  private int Answer;

  public MansMessage(int SID_, int UID_, int Answer_) {
    SID = SID_;
    UID = UID_;
    Answer = Answer_;
    type = Const.MANS;
  }


  MansMessage(DataInputStream inStream) throws IOException {
    SID = inStream.readInt();
    UID = inStream.readInt();
    Answer = inStream.readInt();
    type = Const.MANS;
  }


  /**
   * The order on the wire is type, SID, UID, Answer, each a 4-byte big-endian int. For example,
   * SID 3, UID 7 and Answer 1 go out as MANS, 3, 7, 1.
   */
  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.MANS);
    outStream.writeInt(SID);
    outStream.writeInt(UID);
    outStream.writeInt(Answer);
    outStream.flush();
  }


  public int getSID() {return SID;}
  public int getUID() {return UID;}
  public int getAnswer() {return Answer;}

  public String toString() {
    return CL + "[" + "SID=" + SID + ","
      + "UID=" + UID + ","
      + "Answer=" + Answer + "]";
  }
}
