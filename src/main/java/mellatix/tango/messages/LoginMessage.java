/*
 * Carries a user name and a password. send writes the LOGIN tag and both strings as UTF, and the
 * stream constructor reads the two strings after the tag. For "abc" and "xy" the frame is 4+5+4 =
 * 13 bytes, since each UTF string has a two-byte length prefix.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class LoginMessage extends Message {
  private static final String CL = "LoginMessage";

  private String Username;
  private String Passwd;

  public LoginMessage(String Username_, String Passwd_) {
    Username = Username_;
    Passwd = Passwd_;
    type = Const.LOGIN;
  }


  LoginMessage(DataInputStream inStream) throws IOException {
    Username = inStream.readUTF();
    Passwd = inStream.readUTF();
    type = Const.LOGIN;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.LOGIN);
    outStream.writeUTF(Username);
    outStream.writeUTF(Passwd);
    outStream.flush();
  }


  public String getUsername() {return Username;}
  public String getPasswd() {return Passwd;}

  public String toString() {
    return CL + "[" + "Username=" + Username + ","
      + "Passwd=" + Passwd + "]";
  }
}
