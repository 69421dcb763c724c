/*
 * Acts as a TLAgent connected over a TCP socket to a server given as host:port. Outgoing data
 * messages are written to the socket. Control requests are never sent; they are answered locally
 * with a CAppAnswerEventMessageFake built from this agent's session fields. A TLAgentFakeReceiver
 * thread, started last in init, reads the server stream and calls receive for payloads and
 * setMaster for role changes. The master flag starts null, and it stays null until the receiver
 * reports a role.
 */
package mellatix.tango.fake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;

import mellatix.tango.RegParam;
import mellatix.tango.TLAgent;
import mellatix.tango.TLListener;
import mellatix.tango.TangoException;
import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppAnswerEventMessage;

/**
 * TLAgent for developmental purposes.
 */

public class TLAgentFake implements TLAgent {
  private static final String CL = "TLAgentFake";
  private static final String CL2 = "FTA";

  public static String PARAM_FAKESERVER = "tango.fakeServer";

  private TLListener listener;
  private Socket socket;
  private DataOutputStream out;
  private DataInputStream in;
  private TLAgentFakeReceiver receiverThread;

  /**
   * Stays -1 until setSessionAttributes stores the low 32 bits of the current time, which may be
   * negative.
   */
  private int applicationId = -1;

  private Object masterLock = new Object();
  Boolean isMaster;
  String userName = "user";
  Vector participantNames = new Vector();
  String masterName = "master";
  Hashtable partipuids = new Hashtable();
  Hashtable roles = new Hashtable();


  

  public TLAgentFake(String[] args) throws TangoException {
    String fakeServer = RegParam.getParameter(args, PARAM_FAKESERVER);
    init(fakeServer);
  }


  public TLAgentFake(String fakeServer)  throws TangoException {
    init(fakeServer);
  }



  public TLAgentFake(String host, int port)  throws TangoException {
    init(host,port);
  }




  /**
   * Parses "host:port" and connects.
   */
  private void init(String fakeServer) throws TangoException {
    if (fakeServer == null)
      throw new TangoException("missing parameter: "+PARAM_FAKESERVER);


    String host;
    int port;
    try {
      // For example "h:4000" gives host h and port 4000. "h" alone throws NoSuchElementException
      // and "h:x" throws NumberFormatException, and both become a format error. Tokens after the
      // port are ignored.
      StringTokenizer stringTokenizer = new StringTokenizer(fakeServer, ":");
      host = stringTokenizer.nextToken();
      port = (Integer.valueOf(stringTokenizer.nextToken())).intValue();
    } catch (NumberFormatException | NoSuchElementException e) {
      throw new TangoException("format error: "+fakeServer);
    }

    init(host, port);
  }



  private void init(String host, int port) throws TangoException {
    PrivilegeManager.enablePrivilege("UniversalConnect");

    try {
      socket = new Socket(host,port);
      out = new DataOutputStream(socket.getOutputStream());
      in = new DataInputStream(socket.getInputStream());
      System.out.println(CL2+": connected to: "+socketToString(socket)
                         +" (localPort="+socket.getLocalPort()+")"
                         );
    } catch (IOException ioe) {
      throw new TangoException(host+":"+port+" unreachable");
    }


    // Session attributes are set before the receiver starts, so a setMaster call from that thread
    // already finds userName set.
    setSessionAttributes("ben", "jerry", null);

    // start communication thread
    receiverThread = new TLAgentFakeReceiver(in, this);
    receiverThread.start();
    // Lowers the priority of the calling thread, not of the receiver just started.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
  }


  public void setSessionAttributes(String username, String master, 
      String[] partis) {
    userName = username;
    masterName = (master == null) ? new String(username) : master;
    boolean mlok = false;
    boolean nlok = false;
    Vector vec = new Vector();
    if (partis != null) {
      for (int i=0; i<partis.length; i++) {
        String name = partis[i];
        if (name.equals(userName)) {
          nlok = true;
        }
        else if (name.equals(masterName)) {
          mlok = true;
        }
        vec.addElement(name);
      }
    }

    // Example: username u, master m and partis [x, u] give [x, u]. u was seen, so it is not added
    // again. m was not seen, so it is appended, giving [x, u, m].
    if (!nlok) {
      vec.addElement(username);
    }

    if (!mlok) {
      vec.addElement(masterName);
    }

    participantNames = vec;

    applicationId  = (int)System.currentTimeMillis();

    System.out.println(CL2+": id="+applicationId);


    // create indices
    for (int i=participantNames.size()-1; i>=0; i--) {
      // Indexes names from the last one down, so [x, u, m] maps m to 2, u to 1 and x to 0, and
      // each index gets the role student. A name listed twice keeps its lowest index. Entries from
      // earlier calls stay unless they are overwritten.
      partipuids.put(participantNames.elementAt(i), new Integer(i));
      roles.put(new Integer(i), new String("student"));
    }
  }



  public void exit() {
    receiverThread.stop();
    try {
      in.close();
      out.close();
      socket.close();
    } catch (IOException ioe) {}
  }


  public void setTLListener(TLListener ml) {
    listener = ml;
  }


  public void send(int[] dst, AppEventMessage m) { }

  /**
   * Requests of subtype 1 block until the master role is known.
   */
  public void send(AppEventMessage m) {
    try {
      if (m.getType() != Const.CONTROL)
        synchronized (out) {
          byte[] data = m.getData();
          out.writeInt(data.length);
          out.write(data);
          out.flush();
        }

      else {
        // Only subtype 1 waits for the role. The null check is repeated inside the lock because
        // wait can return before isMaster is set.
        if (m.getData()[0] == 1 && isMaster==null) {
          System.out.println(CL2+": waiting for master...");
          synchronized (masterLock){
            try {
              while (isMaster == null)
                masterLock.wait();
            }
            catch (InterruptedException e) {e.printStackTrace();}
          }
        }
        // The answer is delivered on the caller's thread. An interrupt ends the wait, and the
        // answer is still delivered.
        if (listener != null) listener.receive(new CAppAnswerEventMessageFake(m, this));
      }


    } catch (IOException ioe) {
      System.err.println(CL+".send(): "+ioe);
      ioe.printStackTrace();
    }
  }


  /**
   * called from TLAgentFakeReceiver to notify client.
   */
  void receive(byte[] data) {
    if (listener != null) listener.receive(new AppEventMessage(Const.DATA, data));
  }


  void setMaster(boolean isMaster) {
    // Only the first assignment needs notifyAll, because send waits only while isMaster is null.
    if (this.isMaster == null) {
      System.out.println(CL2+": finished waiting for master.");
      synchronized (masterLock) {
        this.isMaster = new Boolean(isMaster);
        masterLock.notifyAll();
      }
    }
    else {
      this.isMaster = new Boolean(isMaster);
    }
    
    // Becoming master makes userName the master name; becoming slave leaves masterName as it was.
    if (isMaster) masterName = userName;
    
    // notify client
    if (listener != null) {
      byte[] data = new byte[2];
      data[0] = 1;
      // The listener gets a two-byte answer: subtype 1, then 10 for master or 11 for slave.
      data[1] = isMaster ? (byte) 10 : (byte) 11;
      CAppAnswerEventMessage msg = new CAppAnswerEventMessage(data);
      listener.receive(msg);
    }
  }



  public int getSessionId() {
    return 1;
  }


  public int getApplicationId() {
    return applicationId;
  }



  // toString methods ===========================================
  public static String socketToString(Socket socket) {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    sb.append(socket.getInetAddress().getHostName());
    sb.append(":");
    sb.append(socket.getPort());
    sb.append("]");
    return sb.toString();
  }


  public String toString() {
    return CL+"["+socketToString(socket)+"]";
  }
}
