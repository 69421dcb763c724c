/*
 * Holds a command string with AT, AID and SID. send writes the COMMAND tag, then AT, the command
 * as UTF, AID and SID. The stream constructor reads the same fields but not the tag, so its caller
 * must have consumed the tag already.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class CommandMessage extends Message {
  private static final String CL = "CommandMessage";

  private int AT;
  private String Command;
  private int AID;
  private int SID;

  public CommandMessage(int AT_, String Command_, int AID_, int SID_) {
    AT = AT_;
    Command = Command_;
    AID = AID_;
    SID = SID_;
    type = Const.COMMAND;
  }


  CommandMessage(DataInputStream inStream) throws IOException {
    AT = inStream.readInt();
    Command = inStream.readUTF();
    AID = inStream.readInt();
    SID = inStream.readInt();
    type = Const.COMMAND;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.COMMAND);
    outStream.writeInt(AT);
    // writeUTF prefixes a two-byte length and throws UTFDataFormatException when the encoded
    // command exceeds 65535 bytes.
    outStream.writeUTF(Command);
    outStream.writeInt(AID);
    outStream.writeInt(SID);
    outStream.flush();
  }


  public int getAT() {return AT;}
  public String getCommand() {return Command;}
  public int getAID() {return AID;}
  public int getSID() {return SID;}

  public String toString() {
    return CL + "[" + "AT=" + AT + ","
      + "Command=" + Command + ","
      + "AID=" + AID + ","
      + "SID=" + SID + "]";
  }
}
