package mellatix.tango.threads;

import java.net.Socket;

import netscape.security.PrivilegeManager;

import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.structures.ControlApplication;
import mellatix.tango.test.Log;

/**
 * Client of a local service on port 4403; if the connection fails, both threads stay null and
 * messages are dropped.
 */
public class Watcher
{
  private ControlApplication ca;
  private WatchThreadIn input;
  private WatchThreadOut output;

  /**
   * Message type codes sent with each WatcherMessage.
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

  public void userConnected(String name, int uid, String host)
  {
    WatcherMessage wm;

    // convert message info
    byte[] tempName = (name+":"+uid).getBytes();
    // getBytes uses the platform charset, so lengths below count bytes, not characters.
    byte[] tempHost = host.getBytes();

    // construct message info: length-prefixed "name:uid", then length-prefixed host
    int nameLength = tempName.length;
    int hostLength = tempHost.length;                              

    // Example: "ann:7" (5 bytes) and host "h1" (2 bytes) give 9 bytes: 5, a n n : 7, 2, h 1.
    byte[] data = new byte[1 + nameLength + 1 + hostLength]; 

    // Each length prefix is one byte, the low 8 bits of the count.
    data[0] = (byte)nameLength;
    for (int i = 0; i < nameLength; i++)
    {
      data[i+1] = tempName[i];
    }
    data[nameLength + 1] = (byte)hostLength;
    for (int i = 0; i < hostLength; i++)
    {
      data[i + nameLength + 2] = tempHost[i];
    }

    wm = new WatcherMessage(USER_CONNECTED, data);
    Log.out.println("Watcher: connect" + name + " " + uid + " " + host, 2);

    if (output != null)
      output.putMessage(wm);
    return;
  }

   public void userDisconnected()
   {
      WatcherMessage wm;

      // A disconnect carries no payload.
      byte[] data = new byte[0];
      wm = new WatcherMessage(USER_DISCONNECTED, data);
      Log.out.println("Watcher: disconnect", 2);
      if (output != null)
        output.putMessage(wm);
    }

    public void shutdown()
    {
      Log.out.println("Watcher: shutdown", 4);
      if (input != null)
        input.stop();
    }

}
