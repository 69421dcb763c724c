package mellatix.tango.structures;

import java.util.Vector;

import mellatix.tango.test.Log;

/**
 * The sessions table: one slot per session (sid, application type, master, enabled, the users
 * the master invited and who have not answered yet).
 * A removed session leaves an empty slot, master 0, that the next session takes.
 */
public class DbSessions {
	private static final String CL = "DbSessions";

	private Vector slots = new Vector();

	private static class Slot {
		int sid, at, master;
		boolean enabled;
		Vector invited = new Vector();
	}

	private Slot find(int sid) {
		for (int i = 0; i < slots.size(); i++) {
			Slot s = (Slot)slots.elementAt(i);
			if (s.master != 0 && s.sid == sid)
				return s;
		}
		return null;
	}

	public void addSession(int sid, int at, int master) {
		Slot s = null;
		for (int i = 0; i < slots.size() && s == null; i++)
			if (((Slot)slots.elementAt(i)).master == 0)
				s = (Slot)slots.elementAt(i);
		if (s == null) {
			s = new Slot();
			slots.addElement(s);
		}
		s.sid = sid;
		s.at = at;
		s.master = master;
		s.enabled = false;
		s.invited.removeAllElements();
	}

	public void removeSession(int sid) {
		Slot s = find(sid);
		if (s != null) {
			s.master = 0;
			s.enabled = false;
		}
	}

	/** The master's UID, or -1 for an unknown session. */
	public int getMaster(int sid) {
		Slot s = find(sid);
		return s == null ? -1 : s.master;
	}

	public void changeMaster(int sid, int uid) {
		Slot s = find(sid);
		if (s != null)
			s.master = uid;
	}

	/** Notes that the master invited the user (RJOIN). */
	public void invite(int sid, int uid) {
		Slot s = find(sid);
		if (s != null && !s.invited.contains(new Integer(uid)))
			s.invited.addElement(new Integer(uid));
	}

	/** Takes the user's invitation to the session (RANS): false if there was none. */
	public boolean takeInvitation(int sid, int uid) {
		Slot s = find(sid);
		return s != null && s.invited.removeElement(new Integer(uid));
	}

	/** The session's application type, or -1. */
	public int getType(int sid) {
		Slot s = find(sid);
		return s == null ? -1 : s.at;
	}

	public boolean isEnabled(int sid) {
		Slot s = find(sid);
		return s != null && s.enabled;
	}

	public void enableSession(int sid) {
		Slot s = find(sid);
		if (s != null)
			s.enabled = true;
	}

	public int getSize() {return slots.size();}
	public int getMasterUID(int i) {return ((Slot)slots.elementAt(i)).master;}
	public boolean isEnabledIndex(int i) {return ((Slot)slots.elementAt(i)).enabled;}
	public int getSID(int i) {return ((Slot)slots.elementAt(i)).sid;}
	public int getAT(int i) {return ((Slot)slots.elementAt(i)).at;}

	public void list() {
		for (int i = 0; i < slots.size(); i++) {
			Slot s = (Slot)slots.elementAt(i);
			Log.out.println(CL + ": SID=" + s.sid + " AT=" + s.at + " master=" + s.master + " enabled=" + s.enabled, 2);
		}
	}
}
