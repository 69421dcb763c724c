package peoplewatch;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mellatix.tango.messages.WatchNet;
import mellatix.tango.messages.WatcherMessage;

/**
 * Stand-in for the PeopleWatch program (not part of this code) that the local base's Watcher
 * talks to on localhost: answers each connection with an INIT carrying the consultant's name,
 * phone and id, and prints (and keeps) what it receives.
 *
 * Usage: java peoplewatch.PeopleWatch consultant phone id   (listens on port 4403)
 */
public class PeopleWatch extends Thread {

  public static final byte INIT = 4;

  private ServerSocket socket;
  private byte[] init;
  private Vector connections = new Vector();
  /** The messages received, in order. */
  public final BlockingQueue<WatcherMessage> received = new LinkedBlockingQueue<WatcherMessage>();

  public PeopleWatch(int port, String consultant, String phone, String id) throws IOException {
    super("PeopleWatch");
    socket = new ServerSocket();
    socket.setReuseAddress(true);
    socket.bind(new InetSocketAddress(port));
    byte[] c = consultant.getBytes(), p = phone.getBytes(), i = id.getBytes();
    init = new byte[3 + c.length + p.length + i.length];
    init[0] = (byte)c.length;
    System.arraycopy(c, 0, init, 1, c.length);
    init[1 + c.length] = (byte)p.length;
    System.arraycopy(p, 0, init, 2 + c.length, p.length);
    init[2 + c.length + p.length] = (byte)i.length;
    System.arraycopy(i, 0, init, 3 + c.length + p.length, i.length);
  }

  public void run() {
    try {
      while (true) {
        Socket s = socket.accept();
        if (socket.isClosed()) {   // accepted while closing
          s.close();
          return;
        }
        connections.addElement(s);
        final WatchNet net = new WatchNet(s);
        net.send(new WatcherMessage(INIT, init));
        new Thread("PeopleWatch.client") {
          public void run() {
            try {
              while (true) {
                WatcherMessage m = net.receive();
                System.out.println("PeopleWatch: received " + m + " " + new String(m.getData()));
                received.add(m);
              }
            } catch (IOException e) {
              net.close();
            }
          }
        }.start();
      }
    } catch (IOException e) {
      // closed
    }
  }

  /** Stops listening and drops the connections. */
  public void close() throws IOException, InterruptedException {
    socket.close();
    join();
    for (int i = 0; i < connections.size(); i++)
      ((Socket)connections.elementAt(i)).close();
  }

  public static void main(String[] args) throws IOException {
    new PeopleWatch(4403, args[0], args[1], args[2]).start();
  }
}
