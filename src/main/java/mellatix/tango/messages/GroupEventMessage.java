/*
 * Carries an AID, a list of user ids and a payload. The wire form is the GROUP_EVENT tag, AID,
 * user count, each id, payload length, payload. The stream constructor reads from the AID on. For
 * users {3, 7} and a 2-byte payload, send writes six ints and two bytes, 26 bytes in all.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

/**
 * An event for the listed users only.
 */
public class GroupEventMessage extends Message {
  private static final String CL = "GroupEventMessage";

  private int AID;
  private int[] userList;
  private byte[] data;

  public GroupEventMessage(int AID_, int[] userList_, byte[] data_) {
    AID = AID_;
    userList = userList_;
    data = data_;
    type = Const.GROUP_EVENT;
  }


  GroupEventMessage(DataInputStream inStream) throws IOException {
    AID = inStream.readInt();
    // The count read first sizes the array, so the ids must follow in exactly that number.
    userList = new int[inStream.readInt()];
    for (int i = 0; i < userList.length; i++)
      userList[i] = inStream.readInt();
    data = new byte[inStream.readInt()];
    inStream.readFully(data);
    type = Const.GROUP_EVENT;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.GROUP_EVENT);
    outStream.writeInt(AID);
    outStream.writeInt(userList.length);
    for (int i = 0; i < userList.length; i++)
      outStream.writeInt(userList[i]);
    outStream.writeInt(data.length);
    outStream.write(data);
    outStream.flush();
  }


  public int getAID() {return AID;}
  public int[] getUserList() {return userList;}
  public byte[] getData() {return data;}

  public String toString() {
    return CL + "[AID=" + AID + ",users=" + userList.length + ",len=" + data.length + "]";
  }
}
