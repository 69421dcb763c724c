package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LogoutMessage extends Message {
  private static final String CL = "LogoutMessage";

  private int UID;

  public LogoutMessage(int UID_) {
    UID = UID_;
    type = 13;
  }


  LogoutMessage(DataInputStream inStream) throws IOException {
    UID = inStream.readInt();
    type = 13;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(13);
    outStream.writeInt(UID);
    outStream.flush();
  }


  public int getUID() {return UID;}

  public String toString() {
    return CL + "[" + "UID=" + UID + "]";
  }
}
