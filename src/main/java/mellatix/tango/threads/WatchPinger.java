/*
 * Sends one reused PING WatcherMessage with an empty payload over a WatchNet every interval
 * milliseconds until stopped. No thread is created here, so the caller must run it on one.
 */
package mellatix.tango.threads;

import java.io.IOException;

import mellatix.tango.messages.WatchNet;
import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.test.Log;

/*
 * Pinger
 *
 */

class WatchPinger implements Runnable {

  private static final String CL = "Pinger";

  private Thread _th;
  private WatchNet n; 
  private int _interval;
  private boolean exit; 

  public WatchPinger(WatchNet n, int interval) {
    this.n = n;
    _interval = interval;
    exit = false; 
  }

  public void run () {

    WatcherMessage m;
    byte [] b = new byte[] {};
 
    m = new WatcherMessage(Watcher.PING, b);

    while (!exit) {

      try {
        // An interrupt is only logged and the send still follows, so interrupting does not end the
        // loop.
        Thread.sleep(_interval);
      } catch ( InterruptedException e ) {
        Log.err.println(CL+": interruption: "+e, 2);
        e.printStackTrace(Log.err);
      }

      try {
        // exit is checked again after the sleep, so a stop() made during the sleep suppresses that
        // last ping.
        if (!exit) n.send(m);
      } catch ( IOException e ) {
        Log.err.println(CL+": error sending message: "+e, 2);
        e.printStackTrace(Log.err);
      }

    } //while

  }

  public void stop() {
    exit = true; 
  }

} // Pinger
