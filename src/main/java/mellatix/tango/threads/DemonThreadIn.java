/*
 * Reads messages from one demon socket on its own thread, which the constructor starts, and
 * dispatches each one by type code to the handlers inherited from DemonProtocol. A receive failure
 * tells the central server that the connection broke and ends the loop. stop() only sets a flag
 * that is checked between reads, and the Net is closed whenever the loop exits.
 */
package mellatix.tango.threads;

import java.io.IOException;
import java.net.Socket;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppSetMessage;
import mellatix.tango.messages.AppSetUpdateMessage;
import mellatix.tango.messages.CommandMessage;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.JansMessage;
import mellatix.tango.messages.JaskMessage;
import mellatix.tango.messages.LogaccMessage;
import mellatix.tango.messages.MansMessage;
import mellatix.tango.messages.MaskMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.messages.Net;
import mellatix.tango.messages.PingMessage;
import mellatix.tango.messages.RansMessage;
import mellatix.tango.messages.RaskMessage;
import mellatix.tango.messages.SupdMessage;
import mellatix.tango.protocols.DemonProtocol;
import mellatix.tango.structures.CentralServer;
import mellatix.tango.test.Log;

/*
 * Demon Thread Input
 *
 */

public class DemonThreadIn extends DemonProtocol implements Runnable {

    private static final String CL="DemonThreadIn";
  
    private Thread th;
    private Net n; 
    /**
     * Read only at the top of each loop pass, so a thread blocked in receive() keeps waiting until
     * a message or an error arrives, even after stop().
     */
    private boolean exit;

    public DemonThreadIn(ThreadOut out, Socket s, CentralServer cs) throws IOException {
	super(out, cs);
	n = new Net(s);
	th = new Thread(this, "DemonThreadIn:"+this.hashCode());
	exit = false;
	th.start();
    }

    public void run () {

	Message m = null;

	while (!exit) {

	    try {
		m = n.receive();
	    } catch ( IOException e ) {
		Log.err.println(CL+": connection closed!", 2);
		// disconnect users from service and connections
		cs.connectionBrk();
		// Breaking, rather than continuing, stops the thread from retrying a dead stream, and the
		// Net is still closed after the loop.
		break;
	    }

	    if (m == null) {
		Log.err.println(CL+": null message received!", 2);
		// A null message is skipped and the read loop goes on.
		continue;
	    }

	    // Each case casts to the message class that matches the type code. Codes 58 and 59 are
	    // written as literals for the application-set messages. Any other type is only logged and
	    // then dropped.
	    switch (m.getType()) {
	    case Const.COMMAND: handleCOMMAND((CommandMessage)m);    break;
	    case Const.EVENT:   handleEVENT((EventMessage)m);        break;
	    case Const.SUPD:    handleSUPD((SupdMessage)m);          break;
	    case Const.RASK:    handleRASK((RaskMessage)m);          break;
	    case Const.RANS:    handleRANS((RansMessage)m);          break;
	    case Const.MASK:    handleMASK((MaskMessage)m);          break;
	    case Const.MANS:    handleMANS((MansMessage)m);          break;
	    case Const.LOGACC:  handleLOGACC((LogaccMessage)m);      break;      
	    case Const.JASK:    handleJASK((JaskMessage)m);          break;
	    case Const.JANS:    handleJANS((JansMessage)m);          break;
	    case Const.PING:    handlePING((PingMessage)m);          break;
	    case 58:            handleAPPSET((AppSetMessage)m);      break;
	    case 59:            handleAPPSETUPDATE((AppSetUpdateMessage)m); break;
	    default: Log.err.println(CL+": message "+m.getType()+" not implemented!", 2);
	    }

	} //while

	// Reached both after stop() and after a receive failure, so the connection is closed on either
	// way out.
	n.close();

    }

    public void stop() {
	exit = true;
    }

} // DemonThreadIn
