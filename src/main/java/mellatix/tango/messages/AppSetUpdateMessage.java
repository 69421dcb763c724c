/*
 * Sends a Hashtable of application sets as Java-serialized bytes under message type 59. It uses
 * the same framing as AppSetMessage but has no UID. Reading reuses AppSetMessage.SetInputStream,
 * so only the classes listed there are accepted.
 */
package mellatix.tango.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import mellatix.tango.test.Log;

public class AppSetUpdateMessage extends Message {
  private static final String CL = "AppSetUpdateMessage";

  private Hashtable setTable;

  public AppSetUpdateMessage(Hashtable ht) {
    // The table is cloned shallowly, so keys and values stay shared with the caller.
    setTable = (Hashtable)ht.clone();
    type = 59;
  }


  AppSetUpdateMessage(DataInputStream inStream) throws IOException {
    try {
      // get details
      byte[] obBuf = new byte[inStream.readInt()];
      inStream.readFully(obBuf);
      ByteArrayInputStream bis = new ByteArrayInputStream(obBuf);
      // A rejected class throws InvalidClassException out of the constructor.
      // ClassNotFoundException is only logged, and setTable stays null.
      ObjectInputStream ois = new AppSetMessage.SetInputStream(bis);

      // reconstruct details
      setTable = (Hashtable)ois.readObject();
      type = 59;
    } catch (ClassNotFoundException cnfe) {
      Log.err.println(cnfe.getMessage(), 2);
    }
  }



  void send(DataOutputStream outStream) throws IOException {
    // serialize the set table for transmission
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bos);
    oos.writeObject(setTable);
    byte[] obBuf = bos.toByteArray();


    // write bytes
    outStream.writeInt(59);
    // Layout after the type int: the byte count, then the serialized bytes.
    outStream.writeInt(obBuf.length);
    outStream.write(obBuf);
    outStream.flush();
  }



  public Hashtable getSetTable() {return setTable;}

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(CL);
    sb.append("[");
    sb.append("setTable=");
    sb.append(setTable);
    sb.append("]");
    return sb.toString();
  }
}
