package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MasterMessage extends Message {
  private static final String CL = "MasterMessage";

  private int SID;

  public MasterMessage(int SID_) {
    SID = SID_;
    type = 8;
  }


  MasterMessage(DataInputStream inStream) throws IOException {
    SID = inStream.readInt();
    type = 8;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(8);
    outStream.writeInt(SID);
    outStream.flush();
  }


  public int getSID() {return SID;}

  public String toString() {
    return CL + "[" + "SID=" + SID + "]";
  }
}
