/*
 * Carries AT and SID. send writes the JOIN tag, AT and SID, 12 bytes. The stream constructor reads
 * the two ints after the tag in the same order.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class JoinMessage extends Message {
  private static final String CL = "JoinMessage";

  private int AT;
  private int SID;

  public JoinMessage(int AT_, int SID_) {
    AT = AT_;
    SID = SID_;
    type = Const.JOIN;
  }


  JoinMessage(DataInputStream inStream) throws IOException {
    AT = inStream.readInt();
    SID = inStream.readInt();
    type = Const.JOIN;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.JOIN);
    outStream.writeInt(AT);
    outStream.writeInt(SID);
    outStream.flush();
  }


  public int getAT() {return AT;}
  public int getSID() {return SID;}

  public String toString() {
    return CL + "[" + "AT=" + AT + ","
      + "SID=" + SID + "]";
  }
}
