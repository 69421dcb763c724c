package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

/**
 * A message to or from PeopleWatch: a watcher type byte and its data. On the wire it goes as
 * type Const.WATCHER, the length (the type byte and the data), the type byte and the data.
 */
public class WatcherMessage extends Message {
  private static final String CL = "WatcherMessage";

  private byte watcherType;
  private byte[] data;

  public WatcherMessage(byte watcherType_, byte[] data_) {
    watcherType = watcherType_;
    data = data_;
    type = Const.WATCHER;
  }


  WatcherMessage(DataInputStream inStream) throws IOException {
    data = new byte[inStream.readInt() - 1];
    watcherType = inStream.readByte();
    inStream.readFully(data);
    type = Const.WATCHER;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.WATCHER);
    outStream.writeInt(getLen());
    outStream.writeByte(watcherType);
    outStream.write(data);
    outStream.flush();
  }


  public byte getWatcherType() {return watcherType;}
  public byte[] getData() {return data;}
  /** The type byte and the data. */
  public int getLen() {return data.length + 1;}

  public String toString() {
    return CL + "[type=" + watcherType + ",len=" + getLen() + "]";
  }
}
