/*
 * Wraps one socket in data streams and moves Message objects over it. receive reads an int type
 * code and hands the stream to the matching message constructor, which reads the rest of the body.
 * The UID variants put an int uid in front of the message, written by sendUID and read in that
 * same order by receiveUID.
 */
package mellatix.tango.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import mellatix.tango.consts.Const;
import mellatix.tango.test.Log;

/**
 * This class encapsulates the functionality to send and receive
 * messages to a network connection.
 */
public class Net {

    private static final String CL = "Net";    
	
	/* the real network connection */
    Socket socket;
        
    DataInputStream inStream;
    DataOutputStream outStream;
    String host;
    String IP;

	/** new Net object for socket s */
    public Net(Socket s) throws IOException {
	    socket = s;
	    
	    try {
		    inStream = new DataInputStream( socket.getInputStream() );
		    outStream = new DataOutputStream( socket.getOutputStream() );
		    // Host name and IP are captured once at construction.
		    host = new String(socket.getInetAddress().getHostName());		   
		    IP = new String(socket.getInetAddress().getHostAddress());
	    } catch (IOException e) {
		    // Logged here and rethrown, so the caller still sees the failure.
		    Log.err.println(CL+" exception!: "+e, 1);
		    e.printStackTrace(Log.err);
		    throw e;
	    }

    }

    /**
     * Writing the type code and body is left to the message itself.
     */
    public void send(Message message) throws IOException {
	    message.send(outStream);
    }

    public Message receive() throws IOException {
	    // Blocks until four bytes arrive; an end of stream surfaces as an IOException.
	    int type = this.inStream.readInt();
	    
	    switch (type) {
			case Const.EVENT:
				return new EventMessage(this.inStream);
			case Const.COMMAND:
				return new CommandMessage(this.inStream);
			case Const.FINISH:
				return new FinishMessage(this.inStream);
			case Const.RJOIN:
				return new RjoinMessage(this.inStream);
			case Const.RASK:
				return new RaskMessage(this.inStream);
			case Const.RANS:
				return new RansMessage(this.inStream);
			case Const.SUPD:
				return new SupdMessage(this.inStream);
			case Const.MASTER:
				return new MasterMessage(this.inStream);
			case Const.MASK:
				return new MaskMessage(this.inStream);
			case Const.MANS:
				return new MansMessage(this.inStream);
			case Const.LOGIN:
				return new LoginMessage(this.inStream);			
			case Const.LOGACC:
				return new LogaccMessage(this.inStream);			
			case Const.LOGOUT:
				return new LogoutMessage(this.inStream);			
			// A PING has no body, so nothing more is read from the stream.
			case Const.PING:
				return new PingMessage();			
			case Const.JOIN:
				return new JoinMessage(this.inStream);			
			case Const.JASK:
				return new JaskMessage(this.inStream);			
			case Const.JANS:
				return new JansMessage(this.inStream);			
			case Const.GROUP_EVENT:
				return new GroupEventMessage(this.inStream);			
			case Const.STARTED:
				return new StartedMessage(this.inStream);			
			case 55:				
				return new ResetMessage(this.inStream);			
			default:
		    	// An unknown type yields null with its body bytes still unread, so callers must
		    	// check for null.
		    	Log.err.println(CL+".receive(): type not implemented!: "+type, 2);
			    return null;
	    }
    }

    public void sendUID(IntUID source, Message message) throws IOException {
	    outStream.writeInt(source.getUID());
	    message.send(outStream);
    }
    public Message receiveUID(IntUID source) throws IOException {
	    // The uid is stored in the holder before parsing, so it is set even if receive returns
	    // null or throws.
	    int uid = inStream.readInt();
	    source.setUID(uid);
	    return receive();
    }

	public String getHost() {
		return host;
	}

	public String getIP() {
		return IP;
	}
	
    /**
     * Errors are logged and swallowed; a failing step skips the closes after it.
     */
    public void close() {
	    try {
		    outStream.flush();
		    inStream.close();
		    outStream.close();
		    socket.close();
	    } catch (Exception e) {
			Log.err.println(CL+".close(): exception!: "+e, 2);
		    e.printStackTrace(Log.err);
	    }
    }    	

    public String toString() {
	    return "Net[socket="+socket+"]";
    }    

}
