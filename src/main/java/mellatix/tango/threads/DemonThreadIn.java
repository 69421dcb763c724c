package mellatix.tango.threads;

import java.io.IOException;
import java.net.Socket;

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
    private boolean exit;

    public DemonThreadIn(ThreadOut out, Socket s, CentralServer cs) throws IOException {
	super(out, cs);
	n = new Net(s);
	// Started by the constructor; run begins reading at once.
	th = new Thread(this, "DemonThreadIn:"+this.hashCode());
	exit = false;
	th.start();
    }

    public void run () {

	Message m = null;

	while (!exit) {

	    try {
		// Blocks until a message arrives. stop() only sets the flag, so the loop ends after the
		// next message or a read failure.
		m = n.receive();
	    } catch ( IOException e ) {
		Log.err.println(CL+": connection closed!", 2);
		// disconnect users from service and connections
		cs.connectionBrk();
		break;
	    }

	    // A null message is logged and skipped, and reading goes on.
	    if (m == null) {
		Log.err.println(CL+": null message received!", 2);
		continue;
	    }

	    // Each type code is cast to its own message class, so a code sent with another class
	    // throws ClassCastException. Unknown codes are logged and ignored.
	    switch (m.getType()) {
	    case 1:  handleCOMMAND((CommandMessage)m);    break;
	    case 3:  handleEVENT((EventMessage)m);        break;
	    case 7:  handleSUPD((SupdMessage)m);          break;
	    case 5:  handleRASK((RaskMessage)m);          break;
	    case 6:  handleRANS((RansMessage)m);          break;
	    case 9:  handleMASK((MaskMessage)m);          break;
	    case 10: handleMANS((MansMessage)m);          break;
	    case 12: handleLOGACC((LogaccMessage)m);      break;      
	    case 15: handleJASK((JaskMessage)m);          break;
	    case 16: handleJANS((JansMessage)m);          break;
	    case 51: handlePING((PingMessage)m);          break;
	    case 58: handleAPPSET((AppSetMessage)m);      break;
	    case 59: handleAPPSETUPDATE((AppSetUpdateMessage)m); break;
	    default: Log.err.println(CL+": message "+m.getType()+" not implemented!", 2);
	    }

	} //while

	// Reached both after stop() and after a read failure, so the connection is closed either way.
	n.close();

    }

    public void stop() {
	exit = true;
    }

} // DemonThreadIn
