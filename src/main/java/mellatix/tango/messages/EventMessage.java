/*
 * Carries a payload for one AID. send writes the EVENT tag, the AID, the length and the bytes. The
 * stream constructor reads everything after the tag in the same order.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class EventMessage extends Message {
  private static final String CL = "EventMessage";

  private int AID;
  private byte[] data;

  public EventMessage(int AID_, byte[] data_) {
    AID = AID_;
    data = data_;
    type = Const.EVENT;
  }


  EventMessage(DataInputStream inStream) throws IOException {
    AID = inStream.readInt();
    // The length read from the stream sizes the buffer: a negative value throws
    // NegativeArraySizeException, and readFully blocks until all bytes arrive or throws
    // EOFException.
    data = new byte[inStream.readInt()];
    inStream.readFully(data);
    type = Const.EVENT;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.EVENT);
    outStream.writeInt(AID);
    outStream.writeInt(data.length);
    outStream.write(data);
    outStream.flush();
  }


  public int getAID() {return AID;}
  public byte[] getData() {return data;}
  public int getLen() {return data.length;}

  public String toString() {
    return CL + "[AID=" + AID + ",len=" + data.length + "]";
  }
}
