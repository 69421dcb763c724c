/*
 * Keeps a link to a local watcher service on localhost port 4403 and tells it when the user
 * connects to or leaves a server. The constructor opens one socket shared by an output thread and
 * an input thread; if that fails, both stay null and every send is skipped. userConnected stores
 * the server details and queues the connect message, and userDisconnected queues an empty one.
 * When the input thread loses the socket, it calls reconnect, which retries every ten seconds
 * until it succeeds or shutdown clears reconnectEnabled.
 */
package mellatix.tango.threads;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.net.Socket;

import netscape.security.PrivilegeManager;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.structures.ControlApplication;
import mellatix.tango.test.Log;

public class Watcher {

    private ControlApplication ca;

    private WatchThreadIn input;
    private WatchThreadOut output;

    /**
     * Set only once by the constructor and cleared only by shutdown; it is the sole way to end the
     * retry loop in reconnect.
     */
    private boolean reconnectEnabled;
    private boolean inTango;

    private String serverHost;
    private int port;
    private String url;


    /********************************************************
     *    T Y P Y   K O M U N I K A T U                     *
     ********************************************************/
    /*
      UNDEFINED - undefined message
      USER_CONNECTED - a user has connected to the server
      USER_DISCONNECTED - a user has disconnected
      PING - ping/pong request
     */
    public static final byte UNDEFINED=0;
    public static final byte USER_CONNECTED=1;
    public static final byte USER_DISCONNECTED=2;
    public static final byte PING=3;
        
    /****************************************************

        C O N S T R U C T O R

    ****************************************************/

    public Watcher(ControlApplication ca){

	    this.ca=ca;
	    reconnectEnabled = true;

	    // set defaults
	    inTango = false;
	    serverHost = null;
	    port = 0;
	    url = null;

	    try{
		if(Const.inNetscape()){		
		    PrivilegeManager.enablePrivilege("30Capabilities");
		}  

		if (Const.inMSIE()) {
		    PolicyEngine.assertPermission(PermissionID.SYSTEM);				    
		}
		
		Socket s = new Socket("localhost",4403);
		
		// Output is built first because the input thread takes it and stops it when reading ends.
		output = new WatchThreadOut(s);
		
		input = new WatchThreadIn(s,output, this);

	    }catch(Exception e){
	        Log.out.println("Watcher: PeopleWatch not installed",4);

		output = null;
		input = null;
	    }
	    
    }

    /****************************************************

        P U B L I C   M E T H O D S

    ****************************************************/

    public void userConnected(String serverHost, int port, String url) {
        String dest=new String(serverHost+":"+port);

	this.serverHost = serverHost;
	this.port = port;
	this.url = url;
	// The stored host, port and url let reconnect send the connect message again on a new socket.
	inTango = true; // for reconnection

	byte[] d = dest.getBytes();
	byte[] u = url.getBytes();

	int sd = d.length;
	int su = u.length;

	// length-prefixed destination followed by length-prefixed url
	byte data[] = new byte[sd+su+2];

	// Each part is prefixed with a single length byte: dest "h:80" and url "ab" give eight bytes,
	// 4,'h',':','8','0',2,'a','b'.
	data[0] = (byte) sd;
	for (int i = 0; i < sd; i++) data[1+i] = d[i];
	data[sd+1] = (byte) su;
	for (int i = 0; i < su; i++) data[sd+1+1+i] = u[i];
	
        WatcherMessage m = new WatcherMessage(USER_CONNECTED,data);

	Log.out.println("Watcher: connect message prepared: "+serverHost+" "+port+" "+url,2);

	if (output!=null) {
	    output.putMessage(m);
	    Log.out.println("Watcher: connect message sent",2);
	}
    }

    public void userDisconnected() {
	
	byte[] data = new byte[0];
        WatcherMessage m = new WatcherMessage(USER_DISCONNECTED,data);
	// Cleared so that a later reconnect does not announce the user again.
	inTango = false;
	Log.out.println("Watcher: disconnect message prepared",2);
	if (output!=null) {
	    output.putMessage(m);	    
	    Log.out.println("Watcher: disconnect message sent",2);
	}
    }

    public void shutdown() {
	    Log.out.println("Watcher: shutdown",4);
	    // Cleared before stopping, so a reconnect already running ends at its next loop check.
	    reconnectEnabled = false;
	    if (input!=null) input.stop();
    }

    public void reconnect(){
	Socket s = null;
	// try to reconnect to People Watcher, wait 10 seconds if not successfull
	Log.out.println("Watcher: reconnecting ....",4);
	// Runs on the caller's thread, which is the input thread after a read failure, and blocks it
	// until a socket opens.
	while(s==null && reconnectEnabled){	
	    try{
		
		if(Const.inNetscape()){		
		    PrivilegeManager.enablePrivilege("30Capabilities");
		}  
		
		if (Const.inMSIE()) {
		    PolicyEngine.assertPermission(PermissionID.SYSTEM);				    
		}
		
		s = new Socket("localhost",4403);
	    
		output = new WatchThreadOut(s);
	    
		input = new WatchThreadIn(s,output,this);

		if (inTango) userConnected(serverHost, port, url);
		
	    } catch(Exception e){
		Log.out.println("Watcher: something is wrong with our bloody socket today, reconnection in 10s ",2);
		try{
		    Thread th = Thread.currentThread();
		    th.sleep(10000);
		} catch(Exception e2){
		    e2.printStackTrace(Log.err);
		}
		// A failure after the socket opened also discards it, so the loop tries again from the
		// start.
		s = null;
		output = null;
		input = null;
	    }
	}
    }
}
