/*
 * Holds AT, SID, Answer, RemoteUID and LocalUID as a RANS message. send writes them as ints after
 * the RANS type int. The stream constructor reads the five back in the same order, once the type
 * int has already been consumed.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class RansMessage extends Message {
  private static final String CL = "RansMessage";

  private int AT;
  private int SID;
  private int Answer;
  private int RemoteUID;
  private int LocalUID;

  public RansMessage(int AT_, int SID_, int Answer_, int RemoteUID_, int LocalUID_) {
    AT = AT_;
    SID = SID_;
    Answer = Answer_;
    RemoteUID = RemoteUID_;
    LocalUID = LocalUID_;
    type = Const.RANS;
  }


  /**
   * These reads must match send field for field. RemoteUID comes before LocalUID, so swapping the
   * two reads here would exchange the users without any error.
   */
  RansMessage(DataInputStream inStream) throws IOException {
    AT = inStream.readInt();
    SID = inStream.readInt();
    Answer = inStream.readInt();
    RemoteUID = inStream.readInt();
    LocalUID = inStream.readInt();
    type = Const.RANS;
  }


  /**
   * This writes 24 bytes in all: the type int and five 4-byte ints.
   */
  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.RANS);
    outStream.writeInt(AT);
    outStream.writeInt(SID);
    outStream.writeInt(Answer);
    outStream.writeInt(RemoteUID);
    outStream.writeInt(LocalUID);
    outStream.flush();
  }


  public int getAT() {return AT;}
  public int getSID() {return SID;}
  public int getAnswer() {return Answer;}
  public int getRemoteUID() {return RemoteUID;}
  public int getLocalUID() {return LocalUID;}

  public String toString() {
    return CL + "[" + "AT=" + AT + ","
      + "SID=" + SID + ","
      + "Answer=" + Answer + ","
      + "RemoteUID=" + RemoteUID + ","
      + "LocalUID=" + LocalUID + "]";
  }
}
