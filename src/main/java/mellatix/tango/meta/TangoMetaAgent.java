package mellatix.tango.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import mellatix.tango.test.Log;

/**
 *  The client side of the TangoMeta service.
 *
 *  <p> You should use this class if you have a
 *  type of TangoAgent that should be able to connect (via a socket connection) 
 *  to a TangoMetaServer
 *  <p>
 */

public class TangoMetaAgent {
    private final static String CL="TangoMetaAgent";
    private Socket socket;
    private DataOutputStream outStream; 
    private DataInputStream inStream;   
    private Receiver receiverThread;
    private TangoMetaClient client;

    /**
     * Create a new communication agent. This may be of interest to those
     * implementing their own communication layer for the TangoMeta system. 
     *
     * @param client the owner of this agent
     * @param host the host to connect to
     * @param port the port to connect to
     */
    public TangoMetaAgent(TangoMetaClient client, String host, int port) throws IOException {
	// A null client raises an Error, not an IOException.
	if (client==null)
	    throw new Error("null client");
	this.client = client;
	try {
	    socket = new Socket(host, port);
	    Log.out.println(CL + ".Connected to: " + socket, 2); 
	    outStream = new DataOutputStream(socket.getOutputStream());
	    inStream = new DataInputStream(socket.getInputStream());
	    receiverThread = new Receiver(inStream, client);
	    receiverThread.start();
	}
	catch(IOException e) {
	    // The original exception message is replaced by host and port.
	    throw new IOException("cannot connect to "+host+":"+port);
	}   
    }

    public void exit() {
       	receiverThread.stop();
	try {
	    inStream.close();
	    outStream.close();
	}
	catch (IOException e) {}
    }

    /**
     * Sends a length-prefixed message.
     */
    public void send(byte[] message) {
	try {
            // The 4-byte big-endian length goes first, matching the readInt in Receiver.
            outStream.writeInt(message.length); 
	    outStream.write(message);  
            outStream.flush();         
	}
	catch(IOException e) {
	    // Write failures are only logged; callers get no error signal.
	    Log.err.println(CL + ".send(): " + e, 2);  
	}
    }

    /** 
     * Returns a string representation.
     */
    public String toString() {
	// Reports the remote host and port; getHostName may do a reverse DNS lookup.
	String host = socket.getInetAddress().getHostName();
	int port = socket.getPort();
	return CL + "[" + host + ":" + port + "]";
    }

}
