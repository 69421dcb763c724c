/*
 * Names one AID. On the wire it is the FINISH tag followed by that int, and the stream constructor
 * reads only the int, so the tag must already be read.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class FinishMessage extends Message {
  private static final String CL = "FinishMessage";

  private int AID;

  public FinishMessage(int AID_) {
    AID = AID_;
    type = Const.FINISH;
  }


  FinishMessage(DataInputStream inStream) throws IOException {
    AID = inStream.readInt();
    type = Const.FINISH;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.FINISH);
    outStream.writeInt(AID);
    outStream.flush();
  }


  public int getAID() {return AID;}

  public String toString() {
    return CL + "[" + "AID=" + AID + "]";
  }
}
