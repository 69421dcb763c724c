/*
 * Implements TLAgent over one TCP connection to a server. The constructor connects, sets default
 * session names and starts a TLAgentFakeReceiver thread that reads the socket and calls back
 * receive and setMaster, which forward to the listener set by setTLListener. Messages that are not
 * CONTROL go out through send as length-prefixed blocks, while CONTROL messages never touch the
 * socket and are answered locally. The receiver thread shares the input stream until exit closes
 * it.
 */
package mellatix.tango.fake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import netscape.security.PrivilegeManager;

import mellatix.tango.TLAgent;
import mellatix.tango.TLListener;
import mellatix.tango.TangoException;
import mellatix.tango.consts.CAConsts;
import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppAnswerEventMessage;

/**
 *
 *  This class is imitaion of the CAConnector.
 */
public class TLAgentFake  implements TLAgent {
  /**
   * Prefix for this class's console messages.
   */
  private static final String CL = "TLAgentFake";
  
/**************************************** VARIABLES **********************/

  private TLListener lowListener;

/*********************************** COMMUNICATION CHANNELS ************/

  private Socket socket;
  /**
   * Written only in send, under a lock on this stream.
   */
  private DataOutputStream outStream;
  /**
   * Handed to the receiver thread, which is its only reader.
   */
  private DataInputStream inStream;

/*********************************** METADATA *************************/

  private int applicationId = -1;
  /**
   * Session metadata; the constructor replaces these defaults through setSessionAttributes.
   */
  String userName = "user";
  Vector participantNames = new Vector();
  String masterName = "master";

/*********************************** THREADS **************************/
  private TLAgentFakeReceiver receiverThread;

/*********************************************************************/

  /** Connects to a server
   * @param hostname IP adress  */
    public TLAgentFake(String hostname, int port) throws TangoException {
    // Asks the Netscape browser's privilege manager for the right to open network connections, so
    // the Socket below is allowed inside an applet.
    PrivilegeManager.enablePrivilege("UniversalConnect");

      try {
        socket = new Socket(hostname, port);
        outStream = new DataOutputStream(socket.getOutputStream());
        inStream = new DataInputStream(socket.getInputStream());
        System.out.println(CL + ": connected to: " + socketToString(socket)
          + " (localPort=" + socket.getLocalPort() + ")");
        } catch(IOException e) {
        // The IOException's own message is dropped; callers only learn which host and port failed.
        throw new TangoException(hostname + ":" +port + " unreachable");
        } 

    // Defaults: user "ben", master "jerry", no listed participants, so participants become [ben,
    // jerry] and applicationId is "ben".hashCode().
    setSessionAttributes("ben", "jerry", null); // default names
    // Started only after the streams and names exist, because incoming frames call receive and
    // setMaster at once; frames arriving before setTLListener are dropped by their null checks.
    receiverThread = new TLAgentFakeReceiver(inStream, this);
    receiverThread.start();

    // Lowers the priority of the calling thread, not of the receiver.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    }

  ////////////////////////////////////////////////////////////////////

  public void setSessionAttributes(String localUserName, String masterName, String[] participantNames) {

    this.userName = localUserName;
    // A null master makes the local user the master.
    this.masterName = (masterName == null) ? new String(localUserName) : masterName;

    boolean foundUser = false;
    boolean foundMaster = false;

    Vector participants = new Vector();
    if (participantNames != null)
      for (int i = 0; i < participantNames.length; i ++) {
        String s = participantNames[i];
        if (s.equals(userName))
          foundUser = true;
        else if (s.equals(this.masterName))
          foundMaster = true;
        participants.addElement(s);
        }

    // Missing user or master names are appended after the given ones, user first; e.g. ["a"] with
    // user "u" and master "m" gives [a, u, m].
    if (!foundUser)
      participants.addElement(localUserName);
    if (!foundMaster)
      participants.addElement(this.masterName);
    this.participantNames = participants;

    // The id comes from the user name, so equal names give equal ids.
    applicationId = userName.hashCode();
    }

  ////////////////////////////////////////////////////////////////////

  public void exit() {
    // Stops the reader before closing the stream it blocks on; close failures are ignored.
    receiverThread.stop();
    try {
      inStream.close();
      outStream.close();
      socket.close();
      } 
    catch(IOException e) {
      } 
    }

  ////////////////////////////////////////////////////////////////////

  /** Sets a listener for incoming data */
  public void setTLListener(TLListener gl) {
    lowListener = gl;
    }

  /** Sends data to multiple clients (not supported, does nothing) */
  public void send(int[] receivers, AppEventMessage ev) {
    }

  /** Sends data to the remote side.
   *  This message will be broadcasted to all remote participants. */
  public void send(AppEventMessage ev) {
    try {
      // Sent as an int length followed by the payload, with no leading type byte; the lock keeps
      // concurrent senders from interleaving one length with another payload.
      if (ev.getType() != Const.CONTROL) {
        synchronized(outStream) {
          byte[] data = ev.getData();
          outStream.writeInt(data.length);
          outStream.write(data);
          outStream.flush();
          } 
        } 
      else
        if (lowListener != null) {
          // CONTROL messages are not sent; the listener gets a local answer built from the
          // request, and nothing happens when no listener is set.
          lowListener.receive(new CAppAnswerEventMessageFake(ev, this));
          }
      } catch(IOException e) {
      // Write failures are only logged; the caller is not told.
      System.err.println(CL + ".send(): " + e);
      e.printStackTrace();
      } 
    }

  ////////////////////////////////////////////////////////////////////

  /** Receives data from a remote participant.  */
  void receive(byte[] data) {
    if (lowListener != null)
      lowListener.receive(new AppEventMessage(Const.DATA, data));
    }

  void setMaster(boolean isMaster) {
    // Becoming master records the local user as master; becoming slave leaves masterName
    // unchanged.
    if (isMaster)
      masterName = userName;
    if (lowListener != null) {
      // The listener gets a two-byte answer: the ISMASTER type followed by YES or NO.
      byte byteArr[]=new byte[2];
      byteArr[0] = CAConsts.ISMASTER;
      byteArr[1]=isMaster ? CAConsts.YES : CAConsts.NO;
			CAppAnswerEventMessage eventMessage=new CAppAnswerEventMessage(byteArr);
      lowListener.receive(eventMessage);
      }
    }

  public int getSessionId() {
    // Always 1, whatever the connection.
    return 1;
    }

  public int getApplicationId() {
    return applicationId;
    }

  ////////////////////////////////////////////////////////////////////

  public static String socketToString(Socket socket) {
    // getHostName may do a reverse DNS lookup; the port is the remote one.
    return ("[" + socket.getInetAddress().getHostName()
      +":" + socket.getPort() + "]");
    }

  public String toString() {
    return (CL + "[" + socketToString(socket) + "]");
    }

}
