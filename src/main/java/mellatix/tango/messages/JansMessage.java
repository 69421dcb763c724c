/*
 * Carries AT, SID, UID and Answer as ints. send writes the JANS tag and then the four values, 20
 * bytes in all. The stream constructor reads the four in the same order and expects the tag
 * already consumed.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class JansMessage extends Message {
  private static final String CL = "JansMessage";

  private int AT;
  private int SID;
  private int UID;
  private int Answer;

  public JansMessage(int AT_, int SID_, int UID_, int Answer_) {
    AT = AT_;
    SID = SID_;
    UID = UID_;
    Answer = Answer_;
    type = Const.JANS;
  }


  /**
   * The read order has to match send, since the ints carry no field markers.
   */
  JansMessage(DataInputStream inStream) throws IOException {
    AT = inStream.readInt();
    SID = inStream.readInt();
    UID = inStream.readInt();
    Answer = inStream.readInt();
    type = Const.JANS;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.JANS);
    outStream.writeInt(AT);
    outStream.writeInt(SID);
    outStream.writeInt(UID);
    outStream.writeInt(Answer);
    outStream.flush();
  }


  public int getAT() {return AT;}
  public int getSID() {return SID;}
  public int getUID() {return UID;}
  public int getAnswer() {return Answer;}

  public String toString() {
    return CL + "[" + "AT=" + AT + ","
      + "SID=" + SID + ","
      + "UID=" + UID + ","
      + "Answer=" + Answer + "]";
  }
}
