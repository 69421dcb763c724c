package mellatix.tango.threads;

import java.io.IOException;
import java.net.Socket;

import mellatix.tango.messages.WatchNet;
import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.test.Log;

/*
  Internal class.
  Reads messages from People Watcher

*/

class WatchThreadIn extends WatcherProtocol implements Runnable {

    /*
      exit : Boolean value indicating if the reading loop should end
    */
    private boolean exit;


    /*
      Thread object - used to associate this object with running thread
    */
    private Thread th;
    
    /*
      Reference to corresponding output thread
     */
    private WatchThreadOut out;

    /*
      WatchNet object - does all low-level messaging work
     */
     private WatchNet n;

     /*
       Class Name
      */
    private static final String CL="WatchThreadIn";
       
    private Watcher parent;

   /* Constructor of WatchThreadIn object
       Requires already created Socket as a parameter
       Creates new thread and runs it.
     */
    public  WatchThreadIn(Socket s,WatchThreadOut out,Watcher parent){
	this.out = out;
	n = new WatchNet(s);
	th =  new  Thread (this,"WatchThreadIn:"+hashCode());
	exit = false;
	this.parent = parent;
	th.start();
	Log.out.println("WatcherThreadIn: thread started",2);
    }

    /*
      This method waits for messages from People Watcher and handles them accrodingly
     */
    public void run(){

	WatcherMessage mess;

	while(exit==false) {
	    
	    try{
		mess = n.receive();
	    }catch(IOException e){
		mess = null;
		Log.out.println("WatchThreadIn: connection closed: "+e.getMessage(),2);
		// stop() sets exit, so its value is saved first to tell a requested shutdown from an
		// unexpected loss of the socket.
		boolean wasExiting = exit;
		stop();
		if(wasExiting==false){
		    Log.out.println("WatchThreadIn: something is wrong with our bloody socket today, reconnecting now ",2);
		    // reconnect blocks this reading thread and retries every 10 seconds until it succeeds
		    // or shutdown is called; this thread then ends through break.
		    reconnect();
		}else                Log.out.println("WatchThreadIn: regular shutdown, no reconnection attempted ",2);
		break;
	    }
	    if(mess!=null){
		handleWATCHEREVENT(mess);

	    }else Log.err.println("WatchThreadIn: null message received!: ignoring",2);
	}

    }


    public void stop(){
	// Stopping input also stops the paired output thread.
	exit=true;
	out.stop();
    }

    public void reconnect(){
	parent.reconnect();
    } 
}
