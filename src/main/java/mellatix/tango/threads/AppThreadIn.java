/*
 * Reads one local application's socket on its own thread, which the constructor starts. First it
 * reads three ints, aid, sid and at, and registers the application with the Registrar together
 * with its AppThreadOut. Each later frame, an int type, an int length and that many bytes, becomes
 * an AppEventMessage that LocalApplications hands to the application's peers. When the stream
 * fails or ends, stop() closes the writer and the socket. An application that got an aid and is
 * still in a session is then reported terminated.
 */
package mellatix.tango.threads;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.structures.LocalApplications;
import mellatix.tango.structures.Registrar;
import mellatix.tango.test.Log;

/**
 * Reads a local Java application: first its aid, sid and at, with which it is registered, then its
 * [type][len][data] frames, which go to the other applications.
 */
public class AppThreadIn implements Runnable {
  private static final String CL = "AppThreadIn";
  private Socket socket;
  private AppThreadOut out;
  private LocalApplications apps;
  private Registrar reg;
  /**
   * -1 means no aid has been read yet, so a link that broke before registering is not reported
   * terminated.
   */
  private int aid = -1;

  public AppThreadIn(Socket s, AppThreadOut out, LocalApplications apps, Registrar reg) {
    socket = s;
    this.out = out;
    this.apps = apps;
    this.reg = reg;
    new Thread(this, "AppThreadIn:" + hashCode()).start();
  }

  public void run() {
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      aid = in.readInt();
      int sid = in.readInt();
      int at = in.readInt();
      reg.registerApplication(this, out, aid, sid, at);
      while (true) {
        int type = in.readInt();
        byte[] data = new byte[in.readInt()];
        // readFully blocks until the whole payload is in, so a frame is never passed on in pieces;
        // if the stream ends mid-frame it throws EOFException, which ends the loop.
        in.readFully(data);
        apps.sendAppToOther(aid, new AppEventMessage(type, data));
      }
    } catch (IOException e) {
      Log.out.println(CL + "." + aid + ": connection closed: " + e, 2);
    }
    stop();
    if (aid != -1 && apps.appInSession(aid))
      apps.terminated(aid);
  }

  /** Closes the link to the application. */
  public void stop() {
    out.stop();
    try {
      socket.close();
    } catch (IOException e) {
      Log.err.println(CL + ".stop(): " + e, 2);
    }
  }

  public String toString() {
    return CL + "[aid=" + aid + "]";
  }
}
