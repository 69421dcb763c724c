/*
 * Carries one UID as a logout message. send writes the LOGOUT type int and then the UID. The
 * stream constructor reads back only the UID, so the caller must already have taken the type int
 * off the stream.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class LogoutMessage extends Message {
  private static final String CL = "LogoutMessage";

  private int UID;

  public LogoutMessage(int UID_) {
    UID = UID_;
    type = Const.LOGOUT;
  }


  LogoutMessage(DataInputStream inStream) throws IOException {
    UID = inStream.readInt();
    type = Const.LOGOUT;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.LOGOUT);
    outStream.writeInt(UID);
    outStream.flush();
  }


  public int getUID() {return UID;}

  public String toString() {
    return CL + "[" + "UID=" + UID + "]";
  }
}
