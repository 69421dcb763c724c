package mellatix.tango.structures;

import java.util.Enumeration;
import java.util.Vector;

import mellatix.tango.test.Log;

/**
 * The applications table: one row per application (aid, session, user, enabled).
 * A new application is disabled until its STARTED message enables it.
 */
public class Applications {
	private static final String CL = "Applications";

	private Vector rows = new Vector();

	private static class Row {
		int aid, sid, uid;
		boolean enabled = false;
	}

	private Row find(int aid) {
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row)rows.elementAt(i);
			if (r.aid == aid)
				return r;
		}
		return null;
	}

	public void addApplication(int aid, int sid, int uid) {
		Row r = new Row();
		r.aid = aid;
		r.sid = sid;
		r.uid = uid;
		rows.addElement(r);
	}

	/** Removes the application; true when it was the last one of its session. */
	public boolean removeApplication(int aid) {
		Row r = find(aid);
		if (r == null)
			return false;
		rows.removeElement(r);
		return !getApplicationsFromSession(r.sid).hasMoreElements();
	}

	public void removeFromSession(int sid) {
		for (int i = rows.size() - 1; i >= 0; i--)
			if (((Row)rows.elementAt(i)).sid == sid)
				rows.removeElementAt(i);
	}

	public boolean inSession(int sid, int uid) {
		return getAID(sid, uid) != -1;
	}

	/** The aid the user has in the session, or -1. */
	public int getAID(int sid, int uid) {
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row)rows.elementAt(i);
			if (r.sid == sid && r.uid == uid)
				return r.aid;
		}
		return -1;
	}

	/** The session of the application, or -1. */
	public int getSession(int aid) {
		Row r = find(aid);
		return r == null ? -1 : r.sid;
	}

	/** The user of the application, or -1. */
	public int getUser(int aid) {
		Row r = find(aid);
		return r == null ? -1 : r.uid;
	}

	public void enableApp(int aid) {
		Row r = find(aid);
		if (r != null)
			r.enabled = true;
	}

	public boolean isEnabled(int aid) {
		Row r = find(aid);
		return r != null && r.enabled;
	}

	/** The aids (Integer) of the session's applications. */
	public Enumeration getApplicationsFromSession(int sid) {
		Vector v = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row)rows.elementAt(i);
			if (r.sid == sid)
				v.addElement(new Integer(r.aid));
		}
		return v.elements();
	}

	/** The aids (Integer) of the user's applications. */
	public Vector getApplications(int uid) {
		Vector v = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row)rows.elementAt(i);
			if (r.uid == uid)
				v.addElement(new Integer(r.aid));
		}
		return v;
	}

	public int getSize() {return rows.size();}
	public boolean isEnabledIndex(int i) {return ((Row)rows.elementAt(i)).enabled;}
	public int getSID(int i) {return ((Row)rows.elementAt(i)).sid;}
	public int getUID(int i) {return ((Row)rows.elementAt(i)).uid;}

	public void list() {
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row)rows.elementAt(i);
			Log.out.println(CL + ": AID=" + r.aid + " SID=" + r.sid + " UID=" + r.uid + " enabled=" + r.enabled, 2);
		}
	}
}
