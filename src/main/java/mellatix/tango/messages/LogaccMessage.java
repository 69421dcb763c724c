/*
 * Carries a user name, a UID and a Priv string. send writes the LOGACC tag, the name as UTF, the
 * UID and Priv as UTF. The stream constructor reads these after the tag. For "abc", any UID and
 * "rw", the frame is 4+5+4+4 = 17 bytes.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class LogaccMessage extends Message {
  private static final String CL = "LogaccMessage";

  private String Username;
  private int UID;
  private String Priv;

  public LogaccMessage(String Username_, int UID_, String Priv_) {
    Username = Username_;
    UID = UID_;
    Priv = Priv_;
    type = Const.LOGACC;
  }


  LogaccMessage(DataInputStream inStream) throws IOException {
    Username = inStream.readUTF();
    UID = inStream.readInt();
    Priv = inStream.readUTF();
    type = Const.LOGACC;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.LOGACC);
    outStream.writeUTF(Username);
    outStream.writeInt(UID);
    outStream.writeUTF(Priv);
    outStream.flush();
  }


  public String getUsername() {return Username;}
  public int getUID() {return UID;}
  public String getPriv() {return Priv;}

  public String toString() {
    return CL + "[" + "Username=" + Username + ","
      + "UID=" + UID + ","
      + "Priv=" + Priv + "]";
  }
}
