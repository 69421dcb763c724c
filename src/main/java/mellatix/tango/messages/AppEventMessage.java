/*
 * Carries a type and a byte payload. send writes an int type, an int length, the bytes, then
 * flushes, and TLAgentApplicationReceiver reads this same framing back.
 */
package mellatix.tango.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message between an application and its local base: 31 data, 30 control, 51 ping.
 */
public class AppEventMessage extends Message {
  private static final String CL = "AppEventMessage";

  private byte[] data;

  public AppEventMessage(int type_, byte[] data_) {
    type = type_;
    data = data_;
  }


  public void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(type);
    // data must be non-null. An empty array writes a length of 0 and no bytes.
    outStream.writeInt(data.length);
    outStream.write(data);
    outStream.flush();
  }


  public byte[] getData() {return data;}
  public int getLen() {return data.length;}

  public String toString() {
    return CL + "[type=" + type + ",len=" + data.length + "]";
  }
}
