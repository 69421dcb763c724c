/*
 * Connects to a Tango base on a port of the local host and talks to it over one socket. init()
 * opens the connection, starts a receiver thread over the input stream and then writes the three
 * registration integers. Incoming messages enter through receive(), which sorts them by type. It
 * answers pings and focus requests at once and queues data and control messages for the
 * AemMsgHandler. The queue thread is started by the first setTLListener() call, and exit() stops
 * it and closes the socket.
 */
package mellatix.tango;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppAnswerEventMessage;

/** Implementation of 'Logical Level (Agent)'<br>
  * application flavor of TLAgent<br>
  */
public final class TLAgentApplication implements TLAgent {
  private static final String CL = "TLAgentApplication";
  private Socket socket;
  /**
   * Shared by register() and send(); inStream is only handed to the receiver thread.
   */
  private DataOutputStream outStream;
  private DataInputStream inStream;
  private TLAgentApplicationReceiver receiverThread;
  private AemMsgHandler aemMsgHandler;
  private QueueHandler msgQueue;
  /** Session identifier. */
  private int sessionId = -1;
  /** Application identifier. */
  private int applicationId = -1;
  /**
   * May be null when the agent is built without a frame; focus answers are then only logged.
   */
  private Frame frame;
  /** Creates agent with registration parameters taken from arguments.
    */
  public TLAgentApplication(Frame frame, String[] args) throws TangoException {
    init(frame, new RegParam(args));
  }
  /** Creates agent without frame, with registration parameters
    * taken from arguments.
    */
  public TLAgentApplication(String[] args) throws TangoException {
    init(null, new RegParam(args));
  }
  /** Creates agent with explicit registration parameters.
    */
  public TLAgentApplication(Frame frame,
      int appid, int sessidcode, int apptypecode, int portN)
        throws TangoException {
    init(frame, new RegParam(appid, sessidcode, apptypecode, portN));
  }
  private void init(Frame frame, RegParam par) throws TangoException {
    System.out.println(CL+".init("+frame+","+par+")");
    this.frame = frame;
    sessionId = par.sid;
    applicationId = par.aid;
    String msgQueueName = CL+"["+getSessionId()+"].msgQueue";
    aemMsgHandler = new AemMsgHandler();
    msgQueue = new QueueHandler(msgQueueName,aemMsgHandler);
    try {
      // Always the local host; only the port comes from the parameters. Any connect or stream
      // failure becomes a TangoException naming the port.
      InetAddress address = InetAddress.getLocalHost();
      socket = new Socket(address, par.port);
      outStream = new DataOutputStream(socket.getOutputStream());
      inStream = new DataInputStream(socket.getInputStream());
      System.out.println(CL+".init(): connected to: "+socketToString(socket)+
        " (localPort="+socket.getLocalPort()+")");
    } catch (IOException e) {
      throw new TangoException("port "+par.port+" unreachable");
    }
    String receiverThreadName = CL+"["+getSessionId()+"].rcvThr";
    receiverThread = new TLAgentApplicationReceiver(receiverThreadName,
                           inStream, this);
    // The receiver starts before register() writes, so it is already reading before any
    // registration traffic.
    receiverThread.start();
    // Lowers the priority of the calling thread, that is, whichever thread constructs this agent,
    // not the receiver.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    register(par);
  }
  private void register(RegParam par) throws TangoException {
    try {
      // Three big-endian 4-byte ints in the order aid, sid, at; flush() pushes them out before
      // init() returns.
      outStream.writeInt(par.aid);
      outStream.writeInt(par.sid);
      outStream.writeInt(par.at);
      outStream.flush();
    } catch (IOException e) {
      try {
        // On a write failure the socket is closed so no half-registered connection is left. Errors
        // while closing are ignored.
        socket.close();
      } catch (IOException ce) {}
      throw new TangoException("I/O error: "+e.getMessage());
    }
  }
  /** Handles incoming message: 31 data, 30 control, 51 ping.
    */
  void receive(AppEventMessage msg) {
    AppEventMessage realMsg = msg;
    if (msg.getType() == Const.DATA) {
      System.out.println(CL+".receive("+msg+"): DATA");
    } else if (msg.getType() == Const.CONTROL) {
      System.out.println(CL+".receive("+msg+"): CONTROL");
      // CONTROL messages are rebuilt from the raw data as CAppAnswerEventMessage so the answer
      // type can be read, and this rebuilt object is what gets queued.
      realMsg = new CAppAnswerEventMessage(msg.getData());
      // focus answer
      if (((CAppAnswerEventMessage)realMsg).getAnswerType() == 122) {
        System.out.println(CL+".receive("+msg+"): CONTROL.FOCUS");
        System.out.println(CL+".receive("+msg+"): CONTROL.FOCUS frame="+frame);
        if (frame != null) {
          // A focus answer (type 122) raises the frame and is used up here without being queued.
          // With no frame it is only logged.
          frame.toFront();
          frame.requestFocus();
        }
        return;
      }
    } else if (msg.getType() == Const.PING) {
      System.out.println(CL+".receive("+msg+"): PING");
      // A ping is echoed back unchanged and is not queued.
      send(msg);
      return;
    } else {
      System.out.println(CL+".receive("+msg+"): UNKNOWN");
      // Unknown types are logged and dropped.
      return;
    }
    // Only DATA messages and CONTROL messages other than focus answers reach the queue.
    msgQueue.add(realMsg);
  }
  public void send(AppEventMessage msg) {
    System.out.println(CL+".send("+msg+")");
    try {
      // An IOException is printed and swallowed, so callers are not told when a send fails.
      msg.send(outStream);
    } catch (IOException e) {
      System.err.println(CL+".send("+msg+"): "+e);
      e.printStackTrace();
    }
  }
  public void send(int[] dst, AppEventMessage msg) {
    System.err.println(CL+
      ".send(int[],AppEventMessage): not implemeted!"+
      " redirecting to send(AppEventMessage)");
    send(msg);
  }
  public void exit() {
    // The queue stops before the socket closes, and exceptions from close() are ignored.
    msgQueue.stop();
    try {
      // closing the socket ends the receiver thread and tells the local base
      socket.close();
    } catch (IOException e) {}
  }
  /** Returns value of sessionId of Tango server. */
  public int getSessionId() {
    return sessionId;
  }
  /** Returns value of applicationId of Tango server. */
  public int getApplicationId() {
    return applicationId;
  }
  public void setTLListener(TLListener tLListener) {
    aemMsgHandler.setListener(tLListener);
    // The queue thread starts only once; later calls only replace the listener.
    if (!msgQueue.isRunning())
      new Thread(msgQueue,msgQueue.getName()).start();
  }
  private static String socketToString(Socket socket) {
    // getHostName() may do a reverse lookup. The result has the form host:port.
    String hostname = socket.getInetAddress().getHostName();
    int port =  socket.getPort();
    return hostname+":"+port;
  }
  public String toString() {
    return CL+"["+"sid="+getSessionId()+","+socketToString(socket)+"]";
  }
}
