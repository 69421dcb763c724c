package mellatix.tango.threads;

import java.io.IOException;
import java.net.Socket;

import mellatix.tango.messages.WatchNet;
import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.test.Log;

// input thread to be established for PeopleWatch connection (port 4403)
class WatchThreadIn extends WatcherProtocol implements Runnable {
	
	  private static final String CL="WatchThreadIn";
	  
	  private WatchNet n;
	  private WatchThreadOut out;
	  private Thread th;
	  private boolean exit;
	  		
	  // Constructor
	  public WatchThreadIn(Socket s, WatchThreadOut out, Watcher parent) {
		  super(parent);
		  this.out = out;
		  n = new WatchNet(s);
		  th = new Thread(this, "WatchThreadIn:" + this.hashCode());
		  exit = false;
		  // Same value super already stored.
		  this.parent = parent;

		  
		  th.start();
		  Log.out.println("WatcherThreadIn: thread started", 2);
	  }

	  // go into endless loop until exit is set by calling stop() 
	  public void run () {

		  WatcherMessage m = null;		  
		  
		  // endless loop until stopped (or crashed)
		  while (!exit) {
		    try {		      
		      m = n.receive();
		    } catch ( IOException e ) {
		      Log.out.println(CL+": connection closed: "+e.getMessage(), 2);
		      
		      // Saved before stop() sets the flag, to tell a close caused by shutdown from a
		      // broken connection.
		      boolean tmp = exit;
		      // how did we get here?
		      stop();
		      // reconnect only if we're in trouble
			  if (!tmp) {
				  Log.out.println(CL+": something is wrong with our bloody socket today, reconnecting now ", 2);
				  // Runs on this reader thread, which then returns; the new threads built by the
				  // parent take over.
				  reconnect();
			  } else {
				  Log.out.println(CL+": regular shutdown, no reconnection attempted ", 2);
			  }		      
		      return;		      
		    }
		    if (m == null) {
		      Log.err.println(CL+": null message received!: ignoring", 2);
		      continue;
		    }
		    
		    handleWATCHEREVENT(m);
		    m = null;
		    
		  } //while
		  

	  }

	  // stops thread & terminates output thread
	  public void stop() {
		    // Does not unblock receive; the loop ends only when receive fails or the next message
		    // arrives.
		    exit = true;
		    // terminate output thread
		    out.stop();
	  }

	  // notify Watcher (parent) to reconnect
	  public void reconnect() {
		  parent.reconnect();
	  }
	  
} // WatchThreadIn thread
