package mellatix.tango.structures;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mellatix.tango.messages.EventMessage;
import mellatix.tango.threads.ThreadOut;

/**
 * The started applications of each session, with the ThreadOut of their user, so events go
 * straight to the other applications of a session.
 */
public class SessionTable {

	private Hashtable sessions = new Hashtable();   // SID -> Vector of Member

	private static class Member {
		ThreadOut out;
		int aid;
	}

	public synchronized void addSession(int sid) {
		sessions.put(new Integer(sid), new Vector());
	}

	public synchronized void removeSession(int sid) {
		sessions.remove(new Integer(sid));
	}

	public synchronized void addApplication(int sid, ThreadOut out, int aid) {
		Vector members = (Vector)sessions.get(new Integer(sid));
		if (members == null)
			return;
		Member m = new Member();
		m.out = out;
		m.aid = aid;
		members.addElement(m);
	}

	public synchronized void removeApplication(int aid) {
		Vector members = membersOf(aid);
		if (members != null)
			members.removeElement(find(members, aid));
	}

	/** Hands the event to the other applications of the sender's session, each under its own aid. */
	public synchronized void sendEvent(EventMessage msg) {
		Vector members = membersOf(msg.getAID());
		if (members == null)
			return;
		for (int i = 0; i < members.size(); i++) {
			Member m = (Member)members.elementAt(i);
			if (m.aid != msg.getAID())
				m.out.putMessage(new EventMessage(m.aid, msg.getData()));
		}
	}

	private Vector membersOf(int aid) {
		Enumeration e = sessions.elements();
		while (e.hasMoreElements()) {
			Vector members = (Vector)e.nextElement();
			if (find(members, aid) != null)
				return members;
		}
		return null;
	}

	private static Member find(Vector members, int aid) {
		for (int i = 0; i < members.size(); i++)
			if (((Member)members.elementAt(i)).aid == aid)
				return (Member)members.elementAt(i);
		return null;
	}
}
