/*
 * Holds four ints and a string as a SUPD message. send writes UpdateType, SID, AT and UID after
 * the type int, then Param. The stream constructor reads them in the same order once the type int
 * has been consumed. The string makes the message variable in length.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class SupdMessage extends Message {
  private static final String CL = "SupdMessage";

  private int UpdateType;
  private int SID;
  private int AT;
  private int UID;
  private String Param;

  public SupdMessage(int UpdateType_, int SID_, int AT_, int UID_, String Param_) {
    UpdateType = UpdateType_;
    SID = SID_;
    AT = AT_;
    UID = UID_;
    Param = Param_;
    type = Const.SUPD;
  }


  SupdMessage(DataInputStream inStream) throws IOException {
    UpdateType = inStream.readInt();
    SID = inStream.readInt();
    AT = inStream.readInt();
    UID = inStream.readInt();
    // readUTF first reads the two-byte length that writeUTF wrote, then reads that many bytes.
    // Param is therefore last, and its bytes end the message.
    Param = inStream.readUTF();
    type = Const.SUPD;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.SUPD);
    outStream.writeInt(UpdateType);
    outStream.writeInt(SID);
    outStream.writeInt(AT);
    outStream.writeInt(UID);
    // writeUTF puts a two-byte length before the modified UTF-8 bytes. Param must encode to at
    // most 65535 bytes, or writeUTF throws an exception and nothing more of the message is sent.
    outStream.writeUTF(Param);
    outStream.flush();
  }


  public int getUpdateType() {return UpdateType;}
  public int getSID() {return SID;}
  public int getAT() {return AT;}
  public int getUID() {return UID;}
  public String getParam() {return Param;}

  public String toString() {
    return CL + "[" + "UpdateType=" + UpdateType + ","
      + "SID=" + SID + ","
      + "AT=" + AT + ","
      + "UID=" + UID + ","
      + "Param=" + Param + "]";
  }
}
