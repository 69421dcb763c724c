package mellatix.tango.structures;

import java.io.IOException;
import java.util.Hashtable;

import mellatix.tango.server.PasswdManager;
import mellatix.tango.test.Log;

/**
 * The logged-in users by name and UID. In password mode the users file is read at each password
 * check, so accounts may change while the server runs; status, full name and e-mail come from it.
 */
public class Users {
	private static final String CL = "Users";

	private Hashtable names = new Hashtable();   // UID -> name
	private Hashtable uids = new Hashtable();    // name -> UID
	private int nextUID = 1;

	private boolean passwordMode;
	private String passwordFile;
	private PasswdManager passwords = null;

	public Users(boolean passwordMode, String passwordFile) {
		this.passwordMode = passwordMode;
		this.passwordFile = passwordFile;
	}

	/** Adds a user with a new UID; name and domain are not kept. */
	public void addUser(String user, String name, String domain) {
		Integer uid = new Integer(nextUID++);
		names.put(uid, user);
		uids.put(user, uid);
	}

	public void removeUser(int uid) {
		String user = (String)names.remove(new Integer(uid));
		if (user != null)
			uids.remove(user);
	}

	/** The user's UID, or -1 if not logged in. */
	public int getUID(String user) {
		Integer uid = (Integer)uids.get(user);
		return uid == null ? -1 : uid.intValue();
	}

	public String getName(int uid) {return (String)names.get(new Integer(uid));}
	public int getUsersNumber() {return names.size();}
	public boolean passwdUsed() {return passwordMode;}

	public boolean checkPasswd(String user, String passwd) {
		try {
			passwords = new PasswdManager(passwordFile);
		} catch (IOException e) {
			Log.err.println(CL + ".checkPasswd(): " + e, 2);
			return false;
		}
		return passwords.passwordOK(user, passwd);
	}

	public String getStatus(String user) {return passwords == null ? null : passwords.getStatus(user);}
	public String getFullName(String user) {return passwords == null ? null : passwords.getFullName(user);}
	public String getEMail(String user) {return passwords == null ? null : passwords.getEMail(user);}

	/** The privilege a LOGACC grants: the user's status from the users file, or NONE. */
	public String getPriv(int uid) {
		String status = getStatus(getName(uid));
		return status == null ? "NONE" : status;
	}
}
