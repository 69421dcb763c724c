/*
 * Serves one client connection on its own thread, which the constructor starts. It wraps the
 * socket in a Net, receives messages and dispatches each by type to a ServerProtocol handler;
 * those handlers share the protocol's state, such as UID and the logged-in flag. The loop ends on
 * an IOException or right after a LOGOUT. Then, under the DbThread lock, a user still logged in is
 * logged out with CONNBROKEN, and the ThreadOut and Net are closed.
 */
package mellatix.tango.threads;

import java.io.IOException;
import java.net.Socket;

import mellatix.tango.consts.Const;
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
	// n is the protocol's connection field, so it must be set before the thread starts, because
	// run() reads from it at once.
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

	    // A null message is only logged; the connection stays open and the loop reads again.
	    if (m == null) {
		Log.err.println(CL+": null message received!", 2);
		continue;
	    }

	    switch (m.getType()) {
	    case Const.LOGIN:       handleLOGIN((LoginMessage)m);             break;
	    case Const.LOGOUT:      handleLOGOUT((LogoutMessage)m);           break;
	    case Const.JOIN:        handleJOIN((JoinMessage)m);               break;
	    case Const.JANS:        handleJANS((JansMessage)m);               break;
	    case Const.STARTED:     handleSTARTED((StartedMessage)m);         break;
	    case Const.FINISH:      handleFINISH((FinishMessage)m);           break;
	    case Const.EVENT:       handleEVENT((EventMessage)m);             break;
	    case Const.RJOIN:       handleRJOIN((RjoinMessage)m);             break;
	    case Const.RANS:        handleRANS((RansMessage)m);               break;
	    case Const.MASTER:      handleMASTER((MasterMessage)m);           break;
	    case Const.MANS:        handleMANS((MansMessage)m);               break;
	    case Const.GROUP_EVENT: handleGROUP_EVENT((GroupEventMessage)m);  break;
	    case Const.PING:        handlePING((PingMessage)m);               break;
	    case 55:                handleRESET((ResetMessage)m);             break;
	    case 58:                handleAPPSET((AppSetMessage)m);           break;
	    // Unknown types are logged and skipped, so the client stays connected.
	    default: Log.err.println(CL+": message "+m.getType()+" not implemented!", 2);
	    }

	    // a LOGOUT ends the connection
	    if (m.getType() == Const.LOGOUT)
		break;
	}

	// the connection broke or ended: a user still logged in is logged out
	synchronized (dbThread) {
	    // Holding the dbThread lock keeps this logout from running while another thread holds that
	    // lock to change the tables.
	    if (logged_in)
		logout(Const.CONNBROKEN);
	}
	out.stop();
	n.close();
    }

} // ThreadIn
