/*
 * Carries a UID and a Vector over the message stream as Java-serialized bytes, under message type
 * 58. The public constructor builds an outgoing message and send writes it. The stream constructor
 * rebuilds one after Net.receive has read the type int, decoding through SetInputStream, which
 * accepts only the classes it lists.
 */
package mellatix.tango.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Vector;

import mellatix.tango.test.Log;

public class AppSetMessage extends Message {
  private static final String CL = "AppSetMessage";

  private int UID;
  private Vector set;

  public AppSetMessage(int ML_UID, Vector v) {
    UID = ML_UID;
    // Vector.clone is shallow: later changes to the caller's vector do not affect the message, but
    // the elements are shared.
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
      // A class outside the list raises InvalidClassException, an IOException that propagates out
      // of this constructor. ClassNotFoundException is only logged, and set stays null.
      ObjectInputStream ois = new SetInputStream(bis);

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
    // After the type int come the UID, the byte count and the serialized bytes, the same order the
    // stream constructor reads back.
    outStream.writeInt(UID);
    outStream.writeInt(obBuf.length);
    outStream.write(obBuf);
    outStream.flush();
  }



  /**
   * Reads application sets: vectors and hashtables of strings and numbers, no other class.
   */
  static class SetInputStream extends ObjectInputStream {
    private static final String SET_CLASSES = " java.util.Vector java.util.Hashtable [Ljava.lang.Object;"
      + " java.lang.String java.lang.Number java.lang.Integer java.lang.Long java.lang.Short"
      + " java.lang.Byte java.lang.Double java.lang.Float java.lang.Boolean java.lang.Character ";

    SetInputStream(InputStream in) throws IOException {
      super(in);
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      // Names are matched with a space on each side, so java.lang.Integer matches but a prefix
      // such as java.lang.Int does not. [Ljava.lang.Object; is the name of an Object array.
      if (SET_CLASSES.indexOf(" " + desc.getName() + " ") < 0)
        throw new InvalidClassException(desc.getName(), "not in an application set");
      return super.resolveClass(desc);
    }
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
