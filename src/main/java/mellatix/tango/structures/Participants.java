/*
 * Keeps the logged-in users in log-in order, with their host and IP held in two maps keyed by the
 * same Integer.
 */
package mellatix.tango.structures;

import java.util.Hashtable;
import java.util.Vector;

import mellatix.tango.test.Log;

/**
 * The logged-in participants, in order of log-in, with the host (and log-in time) and IP
 * each came from.
 */
public class Participants {
	private static final String CL = "Participants";

	private Vector<Integer> users = new Vector<Integer>();
	private Hashtable hosts = new Hashtable();
	private Hashtable ips = new Hashtable();

	public void addParticipant(int uid, String host, String ip) {
		Integer key = new Integer(uid);
		// There is no duplicate check, so adding a UID twice lists it twice while the maps keep
		// only the last host and IP. deleteParticipant then removes only the first entry.
		users.addElement(key);
		hosts.put(key, host);
		ips.put(key, ip);
	}

	public void deleteParticipant(int uid) {
		Integer key = new Integer(uid);
		users.removeElement(key);
		hosts.remove(key);
		ips.remove(key);
	}

	public boolean isLoggedIn(int uid) {return users.contains(new Integer(uid));}
	/**
	 * This returns the live vector itself, so changes made by the caller change this table.
	 */
	public Vector<Integer> getUsers() {return users;}
	public String getHost(int uid) {return (String)hosts.get(new Integer(uid));}
	public String getIP(int uid) {return (String)ips.get(new Integer(uid));}

	public void list() {
		for (int i = 0; i < users.size(); i++)
			Log.out.println(CL + ": UID=" + users.elementAt(i) + " host=" + getHost(users.elementAt(i)), 2);
	}
}
