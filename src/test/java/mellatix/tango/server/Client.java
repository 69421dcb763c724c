package mellatix.tango.server;

import java.io.IOException;
import java.net.Socket;

import mellatix.tango.messages.LogaccMessage;
import mellatix.tango.messages.LoginMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.messages.Net;
import mellatix.tango.messages.SupdMessage;
import mellatix.tango.test.Log;

/** A test client speaking Net to a server on localhost. */
public class Client {
  final Socket socket;
  final Net net;

  public Client(int port) throws IOException {
    socket = new Socket("127.0.0.1", port);
    socket.setSoTimeout(5000);
    net = new Net(socket);
  }

  public void send(Message m) throws IOException {
    net.send(m);
  }

  /** The next message of the given type; others before it are skipped. */
  public Message expect(int type) throws IOException {
    for (int i = 0; i < 100; i++) {
      Message m = net.receive();
      if (m != null && m.getType() == type)
        return m;
    }
    throw new IOException("no message of type " + type);
  }

  /** The next SUPD of the given update type about the given user. */
  public SupdMessage expectSupd(int updateType, int uid) throws IOException {
    for (int i = 0; i < 100; i++) {
      SupdMessage s = (SupdMessage)expect(7);
      if (s.getUpdateType() == updateType && s.getUID() == uid)
        return s;
    }
    throw new IOException("no SUPD " + updateType);
  }

  /** Logs in and returns the UID. */
  public int login(String name) throws IOException {
    send(new LoginMessage(name, ""));
    return ((LogaccMessage)expect(12)).getUID();
  }

  void close() throws IOException {
    socket.close();
  }

  /** Starts a server on a free port behind the licence check and returns the port. */
  public static int startServer() throws IOException {
    if (Log.out == null)
      Log.init(0);
    TangoServer server = new TangoServer(0);
    server.setDaemon(true);
    server.start();
    String s = server.toString();
    return Integer.parseInt(s.substring(s.indexOf('[') + 1, s.indexOf(']')));
  }
}
