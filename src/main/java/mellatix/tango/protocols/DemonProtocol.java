package mellatix.tango.protocols;

import mellatix.tango.messages.AppSetMessage;
import mellatix.tango.messages.AppSetUpdateMessage;
import mellatix.tango.messages.CommandMessage;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.JansMessage;
import mellatix.tango.messages.JaskMessage;
import mellatix.tango.messages.LogaccMessage;
import mellatix.tango.messages.LogoutMessage;
import mellatix.tango.messages.MansMessage;
import mellatix.tango.messages.MaskMessage;
import mellatix.tango.messages.PingMessage;
import mellatix.tango.messages.RansMessage;
import mellatix.tango.messages.RaskMessage;
import mellatix.tango.messages.StartedMessage;
import mellatix.tango.messages.SupdMessage;
import mellatix.tango.structures.CentralServer;
import mellatix.tango.threads.ThreadOut;

/**
 * The local base's side of the server connection: server messages go to the control applet,
 * events to the local applications.
 */
public class DemonProtocol {

	protected ThreadOut out;
	protected CentralServer cs;

	/** The UID the server gave at log-in. */
	protected int UID = 0;

	public DemonProtocol(ThreadOut out, CentralServer cs) {
		this.out = out;
		this.cs = cs;
	}

	public void handleCOMMAND(CommandMessage msg) {cs.sendCSToCAB(msg);}
	public void handleSUPD(SupdMessage msg) {cs.sendCSToCAB(msg);}
	public void handleRASK(RaskMessage msg) {cs.sendCSToCAB(msg);}
	public void handleRANS(RansMessage msg) {cs.sendCSToCAB(msg);}
	public void handleMASK(MaskMessage msg) {cs.sendCSToCAB(msg);}
	public void handleMANS(MansMessage msg) {cs.sendCSToCAB(msg);}
	public void handleJASK(JaskMessage msg) {cs.sendCSToCAB(msg);}
	public void handleJANS(JansMessage msg) {cs.sendCSToCAB(msg);}
	public void handleAPPSET(AppSetMessage msg) {cs.sendCSToCAB(msg);}
	public void handleAPPSETUPDATE(AppSetUpdateMessage msg) {cs.sendCSToCAB(msg);}

	public void handleLOGACC(LogaccMessage msg) {
		UID = msg.getUID();
		cs.sendCSToCAB(msg);
	}

	/** Control events (aid -7) are for the control applet, the others for a local application. */
	public void handleEVENT(EventMessage msg) {
		if (msg.getAID() == -7)
			cs.sendCSToCAB(msg);
		else
			cs.sendCSToApp(msg);
	}

	/** A ping is answered at once. */
	public void handlePING(PingMessage msg) {
		out.putMessage(msg);
	}

	/** Tells the server that a local application has started. */
	public void started(int aid, int sid) {
		out.putMessage(new StartedMessage(aid, sid));
	}

	public void logout() {
		out.putMessage(new LogoutMessage(UID));
	}
}
