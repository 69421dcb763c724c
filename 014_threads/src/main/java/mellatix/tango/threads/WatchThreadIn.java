package mellatix.tango.threads;

import java.io.IOException;
import java.net.Socket;

import mellatix.tango.messages.WatchNet;
import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.test.Log;

/**
 * The WatchThreadIn holds the reference to the watchnet to the local peoplewatch 
 * application and reads the events this application sends us. It runs a separate
 * thread to do it - so that the rest of the application does not get blocked.
 */
class WatchThreadIn extends WatcherProtocol
implements Runnable{
    
    private static final String CL ="WatchThreadIn";
    private WatchNet n;
    private WatchThreadOut out;
    private Thread th;
    private boolean exit;
    
    /**
     * The constructor
     */
    public WatchThreadIn(Socket s, WatchThreadOut output){
        out = output;
        n = new WatchNet(s);
        th = new Thread(this,"WatchThreadIn:"+this.hashCode());
        // Set before start() so run() sees a live flag from its first check.
        exit = false;
        th.start(); 
        Log.out.println("WatcherThreadIn: thread started",2);
    }
    
    
    
    /**
     * The body of this thread's activity
     */
    public void run(){
        WatcherMessage msg;
        while(!exit){
            try{
                msg = n.receive();
            }catch(IOException ex){
                msg=null;
                Log.out.println(CL+": connection closed: "+ex.getMessage(),2);
                // A closed or failed connection also shuts down the outgoing thread, so both
                // directions end together.
                stop();
                return;
            }
            // A null message is only logged; reading continues.
            if (msg!=null)
                handleWATCHEREVENT(msg);
            else
                Log.err.println(CL+": null message received!: ignoring",2);
        }
    }
    
    
    
    /**
     * Stops reading and stops the outgoing thread as well.
     */
    public void stop(){
        // Checked only between receive() calls, so a read already blocked ends only when data
        // arrives or the connection fails.
        exit = true;
        out.stop();
        
    }
    
    
    
    
    
    
    
    
}
