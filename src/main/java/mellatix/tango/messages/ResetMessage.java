/*
 * Carries one session id as message type 55, written as int 55 followed by int SID.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ResetMessage extends Message {
  private static final String CL = "ResetMessage";

  private int SID;

  public ResetMessage(int SID_) {
    SID = SID_;
    type = 55;
  }


  /**
   * Reads only SID, because Net.receive has already read the type int before choosing this
   * constructor.
   */
  ResetMessage(DataInputStream inStream) throws IOException {
    SID = inStream.readInt();
    type = 55;
  }


  void send(DataOutputStream outStream) throws IOException {
    // write bytes
    outStream.writeInt(55);
    outStream.writeInt(SID);
    outStream.flush();
  }


  public int getSID() {return SID;}

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(CL);
    sb.append("[");
    sb.append("SID=");
    sb.append(SID);
    sb.append("]");
    return sb.toString();
  }
}
