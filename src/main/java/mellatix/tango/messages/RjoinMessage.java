/*
 * Holds AT, SID and RemoteUID as an RJOIN message. send writes them after the RJOIN type int. The
 * stream constructor reads the three back once the type int has been consumed.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class RjoinMessage extends Message {
  private static final String CL = "RjoinMessage";

  private int AT;
  private int SID;
  private int RemoteUID;

  public RjoinMessage(int AT_, int SID_, int RemoteUID_) {
    AT = AT_;
    SID = SID_;
    RemoteUID = RemoteUID_;
    type = Const.RJOIN;
  }


  /**
   * The reads follow send's order, AT, SID, RemoteUID. The type int is not read here, because it
   * was read to choose this class.
   */
  RjoinMessage(DataInputStream inStream) throws IOException {
    AT = inStream.readInt();
    SID = inStream.readInt();
    RemoteUID = inStream.readInt();
    type = Const.RJOIN;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.RJOIN);
    outStream.writeInt(AT);
    outStream.writeInt(SID);
    outStream.writeInt(RemoteUID);
    outStream.flush();
  }


  public int getAT() {return AT;}
  public int getSID() {return SID;}
  public int getRemoteUID() {return RemoteUID;}

  public String toString() {
    return CL + "[" + "AT=" + AT + ","
      + "SID=" + SID + ","
      + "RemoteUID=" + RemoteUID + "]";
  }
}
