package mellatix.tango.threads;

import java.io.IOException;
import java.net.Socket;

import mellatix.tango.messages.AppSetMessage;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.FinishMessage;
import mellatix.tango.messages.GroupEventMessage;
import mellatix.tango.messages.JansMessage;
import mellatix.tango.messages.JoinMessage;
import mellatix.tango.messages.LoginMessage;
import mellatix.tango.messages.LogoutMessage;
import mellatix.tango.messages.MansMessage;
import mellatix.tango.messages.MasterMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.messages.Net;
import mellatix.tango.messages.PingMessage;
import mellatix.tango.messages.RansMessage;
import mellatix.tango.messages.ResetMessage;
import mellatix.tango.messages.RjoinMessage;
import mellatix.tango.messages.StartedMessage;
import mellatix.tango.protocols.ServerProtocol;
import mellatix.tango.structures.UserRegistry;
import mellatix.tango.test.Log;

/*
 * Server Thread Input: reads a client's messages and hands each to its handler.
 */

public class ThreadIn extends ServerProtocol implements Runnable {

    private static final String CL="ThreadIn";

    private Thread th;

    public ThreadIn(ComThread comThread, DbThread dbThread, ThreadOut out, Socket s, Timeout timeout,
		    UserRegistry registry) throws IOException {
	super(out, comThread, dbThread, timeout);
	n = new Net(s);
	th = new Thread(this, "ThreadIn:"+this.hashCode());
	th.start();
    }

    public void run () {

	Message m = null;

	while (true) {

	    try {
		m = n.receive();
	    } catch ( IOException e ) {
		Log.err.println(CL+"."+UID+": connection closed!", 2);
		break;
	    }

	    if (m == null) {
		Log.err.println(CL+": null message received!", 2);
		continue;
	    }

	    switch (m.getType()) {
	    case 11: handleLOGIN((LoginMessage)m);             break;
	    case 13: handleLOGOUT((LogoutMessage)m);           break;
	    case 14: handleJOIN((JoinMessage)m);               break;
	    case 16: handleJANS((JansMessage)m);               break;
	    case 44: handleSTARTED((StartedMessage)m);         break;
	    case 2:  handleFINISH((FinishMessage)m);           break;
	    case 3:  handleEVENT((EventMessage)m);             break;
	    case 4:  handleRJOIN((RjoinMessage)m);             break;
	    case 6:  handleRANS((RansMessage)m);               break;
	    case 8:  handleMASTER((MasterMessage)m);           break;
	    case 10: handleMANS((MansMessage)m);               break;
	    case 50: handleGROUP_EVENT((GroupEventMessage)m);  break;
	    case 51: handlePING((PingMessage)m);               break;
	    case 55: handleRESET((ResetMessage)m);             break;
	    case 58: handleAPPSET((AppSetMessage)m);           break;
	    default: Log.err.println(CL+": message "+m.getType()+" not implemented!", 2);
	    }

	    // a LOGOUT ends the connection
	    if (m.getType() == 13)
		break;
	}

	// the connection broke or ended: a user still logged in is logged out
	synchronized (dbThread) {
	    if (logged_in)
		logout(43);
	}
	out.stop();
	n.close();
    }

} // ThreadIn
