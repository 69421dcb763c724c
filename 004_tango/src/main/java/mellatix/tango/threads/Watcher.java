/*
 * Sends session events as typed messages to a local companion process over a socket on localhost
 * port 4403. The constructor opens the socket, builds the output side, and gives it to the input
 * side along with the socket. If connecting fails, both stay null, and the later calls only log.
 * userConnected and userDisconnected build a WatcherMessage from a type code and a payload and
 * queue it on the output. shutdown stops only the input side.
 */
package mellatix.tango.threads;

import java.net.Socket;

import netscape.security.PrivilegeManager;

import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.structures.ControlApplication;
import mellatix.tango.test.Log;

public class Watcher
{
  private ControlApplication ca;
  private WatchThreadIn input;
  private WatchThreadOut output;

  /**
   * These are the type codes carried in each WatcherMessage; this class itself never sends
   * UNDEFINED.
   */
  public final static byte UNDEFINED = 0;
  public final static byte USER_CONNECTED = 1;
  public final static byte USER_DISCONNECTED = 2;
  public final static byte PING = 3;


  public Watcher(ControlApplication ca)
  {
    this.ca = ca;

    try
    {
      netscape.security.PrivilegeManager.enablePrivilege("30Capabilities");
      Socket socket = new Socket("localhost", 4403);
      output = new WatchThreadOut(socket);
      input = new WatchThreadIn(socket, output);
    } catch (Exception e) { Log.out.println("Watcher: PeopleWatch not installed", 4); output = null; input = null;  }
  }

  public void userConnected(String serverHost, int port, String url)
  {
    WatcherMessage wm;

    // convert message info
    byte[] tempDest = (serverHost+":"+port).getBytes();
    byte[] tempUrl = url.getBytes();

    // construct message info: length-prefixed "serverHost:port", then length-prefixed url
    int destLength = tempDest.length;
    int urlLength = tempUrl.length;                              

    // Example: "ann:7" (5 bytes) and url "h1" (2 bytes) give 9 bytes: 5, a n n : 7, 2, h 1.
    byte[] data = new byte[1 + destLength + 1 + urlLength]; 

    // Each length takes one byte, at offset 0 for the destination and at destLength+1 for the url,
    // and the url bytes start at destLength+2.
    data[0] = (byte)destLength;
    for (int i = 0; i < destLength; i++)
    {
      data[i+1] = tempDest[i];
    }
    data[destLength + 1] = (byte)urlLength;
    for (int i = 0; i < urlLength; i++)
    {
      data[i + destLength + 2] = tempUrl[i];
    }

    wm = new WatcherMessage(USER_CONNECTED, data);
    Log.out.println("Watcher: connect" + serverHost + " " + port + " " + url, 2);

    // With no socket, the message is built and logged but then dropped.
    if (output != null)
      output.putMessage(wm);
    return;
  }

   public void userDisconnected()
   {
      WatcherMessage wm;

      // The empty payload means the type code alone identifies a disconnect.
      byte[] data = new byte[0];
      wm = new WatcherMessage(USER_DISCONNECTED, data);
      Log.out.println("Watcher: disconnect", 2);
      if (output != null)
        output.putMessage(wm);
    }

    public void shutdown()
    {
      Log.out.println("Watcher: shutdown", 4);
      // The output side is left running here; only the input side is stopped.
      if (input != null)
        input.stop();
    }

}
