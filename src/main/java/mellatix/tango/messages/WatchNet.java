/*
 * Wraps one socket in data streams. It sends any Message through that message's own send method
 * and reads back only WatcherMessage bodies. close shuts the socket.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import mellatix.tango.consts.Const;
import mellatix.tango.test.Log;

/**
 * Socket wrapper for the PeopleWatch link.
 */
public class WatchNet {
  private static final String CL = "WatchNet";

  private Socket socket;
  private DataInputStream in;
  private DataOutputStream out;

  public WatchNet(Socket s) {
    socket = s;
    try {
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
    } catch (IOException e) {
      Log.err.println(CL + ": " + e, 2);
    }
  }

  /**
   * synchronized keeps the ints of two messages sent from different threads from mixing on the
   * stream.
   */
  public synchronized void send(Message message) throws IOException {
    message.send(out);
  }

  /** The next watcher message, or null for a message of another type. */
  public WatcherMessage receive() throws IOException {
    int type = in.readInt();
    // For any other type, null is returned after reading just the type int; the body of that
    // message is left in the stream.
    if (type != Const.WATCHER) {
      Log.err.println(CL + ".receive(): type not implemented!: " + type, 2);
      return null;
    }
    return new WatcherMessage(in);
  }

  public void close() {
    try {
      socket.close();
    } catch (IOException e) {
      Log.err.println(CL + ".close(): " + e, 2);
    }
  }
}
