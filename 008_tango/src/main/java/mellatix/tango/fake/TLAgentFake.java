/*
 * Connects to a server given as host and port, seeds local session names and ids, and starts a
 * receiver thread that reads from the socket's input stream. Non-control events go out as
 * length-prefixed byte frames, while control events never reach the socket and are answered
 * straight back to the listener. A control event whose first data byte is 1 blocks on isMasterLock
 * until setMaster first decides the master role. Data bytes handed to receive reach the listener
 * as DATA events.
 */
package mellatix.tango.fake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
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

public class TLAgentFake implements TLAgent {

    private static final String CL = "TLAgentFake";
    private static final String CL2 = "FTA";
	
	/**
	 * Public, non-final key looked up in the constructor parameters; its value must have the form
	 * host:port.
	 */
	public static String PARAM_FAKESERVER = "tango.fakeServer";
	
	private TLListener lowListener;

    private Socket socket;
    private DataOutputStream outStream;
    private DataInputStream inStream;
    private TLAgentFakeReceiver receiverThread;

    /**
     * Stays -1 until setSessionAttributes derives it from the clock.
     */
    private int applicationId = -1;
    private Object isMasterLock = new Object();
    /**
     * Null means the master role is still undecided; send waits on isMasterLock while it is null.
     */
    Boolean isMaster;
	String userName = "user";
	Vector participantNames = new Vector();
	String masterName = "master";
	/**
	 * Maps each participant name to its index in participantNames; roles maps that same index to a
	 * role string.
	 */
	Hashtable partipuids = new Hashtable();
	Hashtable roles = new Hashtable();
	
	public TLAgentFake(String[] parameters) throws TangoException {
		String address = RegParam.getParameter(parameters, PARAM_FAKESERVER);
		if (address == null)
			throw new TangoException("missing parameter: "+PARAM_FAKESERVER);
		String host;
		int port;
		try {
			// For example "localhost:4000" splits into host "localhost" and port 4000.
			StringTokenizer Tokenizer = new StringTokenizer(address,":");
			host = Tokenizer.nextToken();
			port = Integer.valueOf(Tokenizer.nextToken()).intValue();
		} catch (NumberFormatException e) {
			throw new TangoException("format error: "+address);
		}
		init(host,port);		
	}

	public TLAgentFake(String host, int port) throws TangoException {
		init(host,port);
	}
	
	private void init(String host, int port) throws TangoException {
		// Requests the UniversalConnect privilege before the socket is opened.
		PrivilegeManager.enablePrivilege("UniversalConnect");
		
		try {
			socket = new Socket(host, port);
			outStream = new DataOutputStream(socket.getOutputStream());
			inStream = new DataInputStream(socket.getInputStream());
			System.out.println(CL2+": connected to: "+socketToString(socket)+" (localPort="+socket.getLocalPort()+")");				
		} catch (IOException e) {
			throw new TangoException(host+":"+port+" unreachable");
		}		

		// Uses fixed own and master names with no other users, which yields exactly two
		// participants.
		setSessionAttributes("ben", "jerry", null);
		
		// Started only after the streams and session fields are set.
		receiverThread = new TLAgentFakeReceiver(inStream, this);
		receiverThread.start();
		
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	}
		
	public void setSessionAttributes(String ownName, String masterName, String[] userNames) {
		this.userName = ownName;
		// A null master name makes this agent its own master.
		this.masterName = masterName == null ? new String(ownName) : masterName;
		//put all together
		boolean foundOwnName = false;
		boolean foundMasterName = false;
		Vector userNamesV = new Vector();
		
		if (userNames != null) { 
			for(int i=0; i<userNames.length; i++) {
				String uName = userNames[i];
				// The else-if means a name equal to both own and master name only counts as the
				// own name.
				if (uName.equals(this.userName)) {
					foundOwnName = true;
				} else if (uName.equals(this.masterName))
					foundMasterName = true;
				userNamesV.addElement(uName);
			}
		}
		// Example: own "a", master "b", users ["b","c"] gives ["b","c","a"], because "b" already
		// marks the master as found.
		if (!foundOwnName)
			userNamesV.addElement(ownName);
		if (!foundMasterName)
			userNamesV.addElement(this.masterName);
		participantNames = userNamesV;
		// Keeps the low 32 bits of the current time in milliseconds, so the id can be negative.
		applicationId = (int)System.currentTimeMillis();
		
		System.out.println(CL2+": id="+ applicationId);
		
		// Walking backwards means a duplicate name ends up mapped to its lowest index; entries
		// from earlier calls are not cleared.
		for(int i=participantNames.size()-1; i>=0; i--) {
			partipuids.put((String)participantNames.elementAt(i),new Integer(i));
			roles.put(new Integer(i),new String("student"));
		}

	}    
		
    /**
     * Terminates the Agent. Note that this only terminates the Agent
     * but does not notify any component of the system. It is similar to
     * pulling the power plug...
     */
    public void exit() {
        receiverThread.stop();
        try {
            inStream.close();
            outStream.close();
            socket.close();
        } catch(IOException e) {
        }
    }
    
    public void setTLListener( TLListener listener ) {
    	lowListener = listener;
    }
    
    public void send(int recipients[], AppEventMessage event) {
    }
    
    public void send(AppEventMessage event) {
        try {        	       	
        	// Control events never go onto the socket; a fake answer is built locally and handed
        	// to the listener.
        	if (event.getType() == Const.CONTROL) {
        		if (event.getData()[0] == 1 && isMaster == null) {
        			// block until the receiver has decided on the master role
        			System.out.println(CL2 +": waiting for master...");
        			synchronized (isMasterLock) {
        				// Rechecked under the lock because setMaster assigns isMaster inside the
        				// same lock before notifyAll, so a wakeup cannot be missed; after an
        				// interrupt the send continues regardless.
        				if (isMaster == null) {
        					try {
        						isMasterLock.wait();
        					} catch (InterruptedException e) {
        						e.printStackTrace();
        					}
        				}
        			}
        		}
        		if (lowListener != null) {
        			lowListener.receive(new CAppAnswerEventMessageFake(event, this));        			
        		}        			
        	} else {
        		// Locking outStream keeps concurrent frames from interleaving; a 3-byte payload
        		// goes out as a 4-byte big-endian length plus 3 bytes, 7 bytes in all.
        		synchronized(outStream) {
        			byte[] msgBytes = event.getData();
        			outStream.writeInt(msgBytes.length);
        			outStream.write(msgBytes);
        			outStream.flush();
        		}
        	}
        } catch( IOException e ) {
            System.err.println(CL+".send(): "+e);
            e.printStackTrace();            
        }
    }
        
	/**
	 * Wraps the raw bytes as a DATA event; without a listener they are dropped.
	 */
	void receive(byte[] msgBytes) {
		if (lowListener != null)
			lowListener.receive(new AppEventMessage(Const.DATA, msgBytes));
	}
	
	/**
	 * Only the first call wakes threads blocked in send; later calls just replace the value. The
	 * listener then gets a 2-byte answer: 1 followed by 10 when master or 11 when not.
	 */
	void setMaster(boolean masterIn) {
		if (isMaster == null) {
			System.out.println("FTA: finished waiting for master.");
			synchronized(isMasterLock) {
				isMaster = new Boolean(masterIn);
				isMasterLock.notifyAll();				
			}
		} else
			isMaster = new Boolean(masterIn);
		if (masterIn) {
			// Becoming master renames the master to this user; a false value leaves masterName
			// unchanged.
			masterName = userName;
		}
		if (lowListener != null) {
			byte[] data = new byte[2];
			data[0] = 1;
			data[1] = masterIn ? (byte)10 : (byte)11;
			CAppAnswerEventMessage event = new CAppAnswerEventMessage(data);
			lowListener.receive(event);
		}
	}
	
    public int getSessionId() { 
    		return 1;
    }
    public int getApplicationId() { return applicationId; }

        
    
    /**
     * getHostName may trigger a reverse name lookup.
     */
    public static String socketToString(Socket socket) {
    	return "["+socket.getInetAddress().getHostName()+":"+socket.getPort()+"]";
    }
	
    public String toString() {
        return "TLAgentFake["+socketToString(socket)+"]";
    }    

}
