package mellatix.tango.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import mellatix.tango.test.Log;

public class AppSetMessage extends Message {
  private static final String CL = "AppSetMessage";

  private int UID;
  private Vector set;

  public AppSetMessage(int ML_UID, Vector v) {
    UID = ML_UID;
    set = (Vector)v.clone();
    type = 58;
  }


  AppSetMessage(DataInputStream inStream) throws IOException {
    try {
      // get UID
      UID = inStream.readInt();

      // get details
      byte[] obBuf = new byte[inStream.readInt()];
      inStream.readFully(obBuf);
      ByteArrayInputStream bis = new ByteArrayInputStream(obBuf);
      ObjectInputStream ois = new ObjectInputStream(bis);

      // reconstruct details
      set = (Vector)ois.readObject();
      type = 58;
    } catch (ClassNotFoundException cnfe) {
      Log.err.println(cnfe.getMessage(), 2);
    }
  }



  void send(DataOutputStream outStream) throws IOException {
    // serialize the set for transmission
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bos);
    oos.writeObject(set);
    byte[] obBuf = bos.toByteArray();


    // write bytes
    outStream.writeInt(58);
    outStream.writeInt(UID);
    outStream.writeInt(obBuf.length);
    outStream.write(obBuf);
    outStream.flush();
  }



  public int getUID() {return UID;}

  public Vector getSet() { return set;}

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(CL);
    sb.append("[");
    sb.append("UID=");
    sb.append(UID);
    sb.append(",set=");
    sb.append(set);
    sb.append("]");
    return sb.toString();
  }
}
