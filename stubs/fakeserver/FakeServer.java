package fakeserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Stand-in for the development server that TLAgentFake connects to (not part of this code).
 * The first agent to connect is told it is master (18), later ones slave (19); each agent's
 * [int len][data] blocks are relayed to the other agents as [17][int len][data].
 *
 * Usage: java fakeserver.FakeServer port
 */
public class FakeServer extends Thread {

  private ServerSocket socket;
  private Vector clients = new Vector();   // DataOutputStream of each connected agent

  public FakeServer(int port) throws IOException {
    super("FakeServer");
    socket = new ServerSocket(port);
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  public void run() {
    try {
      while (true) {
        final Socket client = socket.accept();
        final DataOutputStream out = new DataOutputStream(client.getOutputStream());
        synchronized (clients) {
          out.writeByte(clients.isEmpty() ? 18 : 19);
          out.flush();
          clients.addElement(out);
        }
        new Thread("FakeServer.client") {
          public void run() {
            relay(client, out);
          }
        }.start();
      }
    } catch (IOException e) {
      System.err.println("FakeServer: " + e);
    }
  }

  private void relay(Socket client, DataOutputStream from) {
    try {
      DataInputStream in = new DataInputStream(client.getInputStream());
      while (true) {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        synchronized (clients) {
          for (int i = 0; i < clients.size(); i++) {
            DataOutputStream to = (DataOutputStream)clients.elementAt(i);
            if (to != from) {
              to.writeByte(17);
              to.writeInt(data.length);
              to.write(data);
              to.flush();
            }
          }
        }
      }
    } catch (IOException e) {
      synchronized (clients) {
        clients.removeElement(from);
      }
    }
  }

  public static void main(String[] args) throws IOException {
    FakeServer server = new FakeServer(Integer.parseInt(args[0]));
    System.out.println("FakeServer: listening on port " + server.getPort());
    server.start();
  }
}
