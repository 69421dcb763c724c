package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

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
    switch (type) {
    case 11:
      return (new LoginMessage(in));
    case 13:
      return (new LogoutMessage(in));
    case 12:
      return (new LogaccMessage(in));
    case 4:
      return (new RjoinMessage(in));
    case 14:
      return (new JoinMessage(in));
    case 15:
      return (new JaskMessage(in));
    case 16:
      return (new JansMessage(in));
    case 5:
      return (new RaskMessage(in));
    case 6:
      return (new RansMessage(in));
    case 7:
      return (new SupdMessage(in));
    case 9:
      return (new MaskMessage(in));
    case 10:
      return (new MansMessage(in));
    case 8:
      return (new MasterMessage(in));
    case 44:
      return (new StartedMessage(in));

    case 1:
      return (new CommandMessage(in));
    case 2:
      return (new FinishMessage(in));
    case 55:
      return (new ResetMessage(in));
    case 58:
      return (new AppSetMessage(in));
    case 59:
      return (new AppSetUpdateMessage(in));

    case 50:
      return (new GroupEventMessage(in));

    case 3: 
      return (new EventMessage(in));
    case 51: 
      return (new PingMessage());

    default:
      Log.err.println(CL+".receive(): type not implemented!: "+type, 2);
      return null;
    }
  }


  public void sendUID(IntUID uid, Message m) throws IOException {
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
