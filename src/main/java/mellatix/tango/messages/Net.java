/*
 * Wraps one socket as a channel for typed messages. send lets the message write itself. receive
 * reads an int type id and hands the rest of the stream to the matching message's stream
 * constructor. sendUID and receiveUID put an int UID before the message, so both ends must use
 * that pair for the fields to line up.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import mellatix.tango.consts.Const;
import mellatix.tango.test.Log;

/**
 * Socket wrapper that sends and receives messages.
 */

public class Net {
  private static final String CL = "Net";


  Socket socket;
  DataInputStream in;
  DataOutputStream out;
  String host;
  String IP;



  public Net(Socket s) throws IOException {
    socket = s;
    try {
      this.in   = new DataInputStream(socket.getInputStream());
      this.out  = new DataOutputStream(socket.getOutputStream());
      // Host name and address are read once, at construction. If an IOException occurs here, it is
      // logged and thrown again.
      host = new String(socket.getInetAddress().getHostName());
      IP = new String(socket.getInetAddress().getHostAddress());
    } catch (IOException e) {
      Log.err.println("Net exception!: "+e, 1);
      e.printStackTrace(Log.err);
      throw e;
    }
  }


  public void send(Message message) throws IOException {
    message.send(out);
  }



  /**
   * Reads the type id and builds the matching message.
   */
  public Message receive() throws IOException {
    int type = in.readInt();
    // Each constructor reads only the fields after the type, so the type int must be read here
    // first.
    switch (type) {
    case Const.LOGIN:
      return (new LoginMessage(in));
    case Const.LOGOUT:
      return (new LogoutMessage(in));
    case Const.LOGACC:
      return (new LogaccMessage(in));
    case Const.RJOIN:
      return (new RjoinMessage(in));
    case Const.JOIN:
      return (new JoinMessage(in));
    case Const.JASK:
      return (new JaskMessage(in));
    case Const.JANS:
      return (new JansMessage(in));
    case Const.RASK:
      return (new RaskMessage(in));
    case Const.RANS:
      return (new RansMessage(in));
    case Const.SUPD:
      return (new SupdMessage(in));
    case Const.MASK:
      return (new MaskMessage(in));
    case Const.MANS:
      return (new MansMessage(in));
    case Const.MASTER:
      return (new MasterMessage(in));
    case Const.STARTED:
      return (new StartedMessage(in));

    case Const.COMMAND:
      return (new CommandMessage(in));
    case Const.FINISH:
      return (new FinishMessage(in));
    case 55:
      return (new ResetMessage(in));
    case 58:
      return (new AppSetMessage(in));
    case 59:
      return (new AppSetUpdateMessage(in));

    case Const.GROUP_EVENT:
      return (new GroupEventMessage(in));

    case Const.EVENT: 
      return (new EventMessage(in));
    case Const.PING: 
      // A ping has no body, so nothing more is read.
      return (new PingMessage());

    default:
      Log.err.println(CL+".receive(): type not implemented!: "+type, 2);
      // An unknown type returns null and leaves its body unread. Callers must check for null, and
      // the next bytes in the stream belong to that unread body.
      return null;
    }
  }


  public void sendUID(IntUID uid, Message m) throws IOException {
    // The UID is written before the message's own type int. receiveUID reads it back into the
    // holder before calling receive.
    out.writeInt(uid.getUID());
    m.send(out);
  }


  public Message receiveUID(IntUID uid) throws IOException {
    uid.setUID(in.readInt());
    return receive();
  }


  public String getHost() {return host;}
  public String getIP() {return IP;}


  public void close() {
    try {
      // Flushes pending output before closing. Any exception is logged rather than thrown.
      out.flush();
      in.close();
      out.close();
      socket.close();
    } catch (Exception e) {
      Log.err.println(CL+".close(): exception!: "+e, 2);
      e.printStackTrace(Log.err);
    }
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(CL);
    sb.append("[");
    sb.append("socket=");
    sb.append(socket);
    sb.append("]");
    return sb.toString();
  }
}
