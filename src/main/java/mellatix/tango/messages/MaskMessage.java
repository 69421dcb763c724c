package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MaskMessage extends Message {
  private static final String CL = "MaskMessage";

  private int SID;
  private int UID;

  public MaskMessage(int SID_, int UID_) {
    SID = SID_;
    UID = UID_;
    type = 9;
  }


  MaskMessage(DataInputStream inStream) throws IOException {
    SID = inStream.readInt();
    UID = inStream.readInt();
    type = 9;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(9);
    outStream.writeInt(SID);
    outStream.writeInt(UID);
    outStream.flush();
  }


  public int getSID() {return SID;}
  public int getUID() {return UID;}

  public String toString() {
    return CL + "[" + "SID=" + SID + ","
      + "UID=" + UID + "]";
  }
}
