package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LoginMessage extends Message {
  private static final String CL = "LoginMessage";

  private String Username;
  private String Passwd;

  public LoginMessage(String Username_, String Passwd_) {
    Username = Username_;
    Passwd = Passwd_;
    type = 11;
  }


  LoginMessage(DataInputStream inStream) throws IOException {
    Username = inStream.readUTF();
    Passwd = inStream.readUTF();
    type = 11;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(11);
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
