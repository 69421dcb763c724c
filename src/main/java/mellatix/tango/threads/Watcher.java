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
	

	// ControlApplication
	private ControlApplication ca;
	// Watch thread object doing input 
	private WatchThreadIn input; 
	// Watch thread object doing output
	private WatchThreadOut output; 
	
	// whether reconnection is enabled (basically it is only disabled on application shutdown)
	private boolean reconnectEnabled;

	// watcher state variables
	private boolean inTango;		// whether user is currently connected to Tango or not  	
	private String serverHost;		// host we're currently connected to
	private int port;				// port we're currently connected to
	private String url;				// current Tango URL
	
	// watcher message constants
	public final static byte UNDEFINED= 0;
	public final static byte USER_CONNECTED = 1;
	public final static byte USER_DISCONNECTED = 2;
	public final static byte PING = 3;
	public final static byte INIT = 4;
	
    // Constructor - initialize watcher/initiate connection to PeopleWatcher
    public Watcher(ControlApplication controlapp) {
    	// set parent
    	ca = controlapp;
    	// enable reconnection
    	reconnectEnabled = true;
    	// not connected at this time
    	inTango = false;
    	
    	serverHost = null;
    	port = 0;
    	url = null;
		  				
    	// could this socket be established or not?
    	// initialize a thread to receive
    	try {    		
    		// do our JVM tests
    		// Decide on which browser we got.
    		
    		if (Const.inNetscape()) {
    			PrivilegeManager.enablePrivilege("30Capabilities");
    		}
    		if (Const.inMSIE()) {
    			PolicyEngine.assertPermission(PermissionID.SYSTEM);

    		}    		
    		
    		// PeopleWatch is expected on the local port 4403. If this fails, input and output stay
    		// null and every later send is skipped.
    		Socket s = new Socket("localhost", 4403); 
    		// Output is built first because the input thread is given it and stops it when it
    		// stops.
    		output = new WatchThreadOut(s);
    		input = new WatchThreadIn(s, output, this);    	    		    		
    	} catch (Exception ex) {
    		// if connection failed, no actions needed
    		Log.out.println("Watcher: PeopleWatch not installed", 4);
    		output = null;
    		input = null;
    		// throw healab and basinfo into the trash can
    		this.setPeopleWatchInfo(null, null, null);
    	}
    	
    }

	// Udpate watcher's state: user has just connected to a Tango server
    // Send corresponding watcher message
    public void userConnected(String serverHost, int port, String url) {
	
		// write host & port into localized string
		String tango = serverHost+":"+port;
		// url must not be null; getBytes below would throw.
		String tango_url = url;
				
		this.serverHost = serverHost;
		this.port = port;
		this.url = url;
		// State is kept even when no output exists, so reconnect() can resend it once a connection
		// is made.
		this.inTango = true;
		
		// get bytes from string objects
		byte[] bh =	tango.getBytes();
		// Payload is two length-prefixed strings in the platform charset, each length in one byte,
		// so each string must stay under 128 bytes. Example: "a:80" and "u" give
		// [4,'a',':','8','0',1,'u'], 4+1+2 = 7 bytes.
		byte[] bu =	tango_url.getBytes();
  
		// get lengths from bytes
		int lenh = bh.length; 
		int lenu = bu.length;
  
		// create 'data' array
		byte[] b = new byte[lenh + lenu + 2];          
		// place length of string object to byte array
  
		b[0] = (byte)lenh;
		// ... and string to byte array
		for (int i = 0; i < lenh; i++) {    
			b[i+1] = bh[i];
		}
    
		b[lenh + 1] = (byte)lenu;    
		for (int i = 0; i < lenu; i++) {    
			b[lenh + i + 2] = bu[i];
		}
  
		// create new message object
		WatcherMessage m = new WatcherMessage(Watcher.USER_CONNECTED, b);

		Log.out.println("Watcher: connect message prepared: " + serverHost + " " + port + " " + url, 2);
		// send it
		if (output != null) {
			output.putMessage(m);
			Log.out.println("Watcher: connect message sent", 2);
		}
	}	
	
	// Update Watcher's state variables: user has disconnected from Tango
    // send corresponding Watcher message
	public void userDisconnected() {		  

		// create data array
		byte [] b = new byte[]{};
		// create new message
		WatcherMessage m = new WatcherMessage(Watcher.USER_DISCONNECTED, b);
		
		// Cleared so a later reconnect() does not resend the connect message.
		inTango = false;
		Log.out.println("Watcher: disconnect message prepared", 2);
		
	    // send it
		if (output != null) {
			output.putMessage(m);
			Log.out.println("Watcher: disconnect message sent", 2);
		}
	}
	
	
	// legal shutdown of thread: forces stop of input thread
	public void shutdown() {
		// Reconnection is turned off before the input thread is stopped, so a retry loop already
		// running ends at its next check.
		Log.out.println("Watcher: shutdown", 4);
		// disable reconnection
		reconnectEnabled = false;
	    // stop the input thread
		if (input != null) input.stop();	    
	}
	
	// attemps to reconnect to watcher via a new connection
	// creates new threads on exit
	public void reconnect() {
		// Loops on the calling thread until a socket and both threads exist or shutdown() turns
		// reconnection off.
		Socket s = null;	// new socket we're trying to establish
		Log.out.println("Watcher: reconnecting ....", 4);
		// try while socket isn't created
		while ((s == null) && (reconnectEnabled)) {
			try {
				if (Const.inNetscape()) {
					PrivilegeManager.enablePrivilege("30Capabilities");
				}        		
				if (Const.inMSIE()) {
					PolicyEngine.assertPermission(PermissionID.SYSTEM);
				}        					
				s = new Socket("localhost", 4403);
				// establish new threads
				output = new WatchThreadOut(s);
				// After a reconnect, the current connect state is resent so PeopleWatch matches
				// the user's state.
				input = new WatchThreadIn(s, output, this);
				// send a connected message to pwatch it we are allready connected
				if (inTango) this.userConnected(serverHost, port, url);				
			} catch (Exception e) {					
				Log.out.println("Watcher: something is wrong with our bloody socket today, reconnection in 10s ", 2);
				// throw out all the junk as we're offline now
				this.setPeopleWatchInfo(null, null, null);
				// 10000 ms between attempts. The flag is only checked between attempts, so
				// shutdown() can take up to 10 s to end the loop.
				try {
					// don't do anything just sleep for 10 seconds 
					Thread.currentThread().sleep(10000);
				} catch (Exception ex) {
					ex.printStackTrace(Log.err);
				}
				// nullify socket 
				s = null;
				// Any thread object from a half-finished attempt is dropped before the next try.
				output = null;
				input = null;
			}
		}		
	}

	// set peoplewatch information to ControlApplication
	public void setPeopleWatchInfo(String consultantname, String phone, String healabid) {
		ca.setPeopleWatchInfo(consultantname, phone, healabid);
	}
	
}
