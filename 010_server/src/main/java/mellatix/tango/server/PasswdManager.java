package mellatix.tango.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import mellatix.tango.test.Log;

/**
 * Class which implements basic functions of the password file manager.
 */
public class PasswdManager {

	/** String holding the path name to the password file */
	private String passwdFilename;

	/** Message digest object (unsalted SHA of the passwords stored by older versions) */
	private MessageDigest md;

	/** Source of the password salts */
	private SecureRandom random = new SecureRandom();

	/** Prefix of a salted password: PBKDF2$salt$hash */
	private final static String SALTED = "PBKDF2$";

	/** Iterations of the salted hash */
	private final static int ITERATIONS = 100000;

	/** ID of the <code>name</code> field in the passwd table*/ 
	public final static int NAME = 1;

	/** ID of the <code>password</code> field in the passwd table*/ 
	public final static int PASSWORD = 2;

	/** ID of the <code>status</code> field in the passwd table*/ 
	public final static int STATUS = 3;

	/** ID of the <code>fullname</code> field in the passwd table*/ 
	public final static int FULLNAME = 4;

	/** ID of the <code>E-Mail</code> field in the passwd table*/ 
	public final static int EMAIL = 5;

	/** Number of the last field in the passwd table*/ 
	public final static int ENUMBER = 5; // LAST VALUES

	/**
	 * Constructor of the <code>passwordManager</code> object.
	 * Password file exixtence Is not checked here - it may be created later.
	 *
	 * @param filename String with the path name of the password file.
	 */
	public PasswdManager(String filename) throws IOException {
		passwdFilename = filename;
		/* password encryptioni algorithm */
		try {
			md = MessageDigest.getInstance("SHA");
		} catch (Exception e) {
			e.printStackTrace(Log.err);
		}
	}

	/**
	 * Closes the file manager object.
	 */
	public void close() {
		passwdFilename = null;
		md = null;
	}

	/**
	 * Returns the value of the <code>password</code>
	 * field of a user <code>name</code>.
	 *
	 * @param name The user name.
	 * @return String with the <code>password</code> value.
	 * Null is returned if <code>name</code> is unknown.
	 */
	public String getPassword(String name) {
		return get(name, PASSWORD);
	}

	/**
	 * Returns the value of the <code>status</code>
	 * field of a user <code>name</code>.
	 *
	 * @param name The user name.
	 * @return String with the <code>status</code> value.
	 * Null is returned if <code>name</code> is unknown.
	 */
	public String getStatus(String name) {
		return get(name, STATUS);
	}

	/** Returns the value of the <code>fullName</code>
	 * field of a user <code>name</code>.
	 *
	 * @param name The user name.
	 * @return String with the <code>fullName</code> value.
	 * Null is returned if <code>name</code> is unknown.
	 */
	public String getFullName(String name) {
		return get(name, FULLNAME);
	}

	/** Returns the value of the <code>EMail</code>
	 * field of a user <code>name</code>.
	 *
	 * @param name The user name.
	 * @return String with the <code>EMail</code> value.
	 * Null is returned if <code>name</code> is unknown.
	 */
	public String getEMail(String name) {
		return get(name, EMAIL);
	}


	// Returns the i-th field of all entries of the passwd table:
	// name -> field (string), String (field).
	public Hashtable getPasswordEntries() {
		return getEntries(PASSWORD);
	}

	public Hashtable getStatusEntries() {
		return getEntries(STATUS);
	}

	public Hashtable getFullNameEntries() {
		return getEntries(FULLNAME);
	}

	public Hashtable getEMailEntries() {
		return getEntries(EMAIL);
	}


	/** Checks if the supplied (in clear) password matches the encrypted one in
	 * the password table.
	 *
	 * @param name User name.
	 * @param clearPasswd Unencrypted password.
	 * @return <code>true</code> if the password matches and
	 * <code>false</code> if it does not match (or is not given).
	 */
	public boolean passwordOK(String name, String clearPasswd) {
		boolean passwordOK = true;

		String passwd = getPassword(name);
		if (clearPasswd == null || passwd == null) return false;
		// password delivered by user is empty but password field in passwd file
		// is empty too: let user pass:
		if (clearPasswd.length() == 0 && passwd.length() == 0) passwordOK = true;
		// password match:
		else if (passwd.startsWith(SALTED) && getEncPasswd(clearPasswd,
				Base64.getDecoder().decode(passwd.split("\\$")[1])).equals(passwd)) passwordOK = true;
		else if (getShaPasswd(clearPasswd).equals(passwd)) passwordOK = true;
		else passwordOK = false;
		return passwordOK;
	}


	/** Adds a new entry to the passwd table.
	 * If the user <code>name</code> exists then its entry
	 * is replaced by the new one.
	 * Password is encrypted by this method
	 * and stored in the table encrypted.
	 *
	 * @param name User name to be added/changed.
	 * @param passwd Password.
	 * @param status User status.
	 * @param fullName User real name.
	 * @param eMail User e-mail address.
	 */
	public void addEntry(String name, String passwd, String status, String fullName, String eMail)
	throws IOException {
		if (name == null || passwd == null || status == null || 
				fullName == null || eMail == null) return;
		boolean replaced = false;

		// encrypt the password:
		passwd = getEncPasswd(passwd);

		// create backup file:
		String filename = passwdFilename;
		String tmpFilename  = filename + ".tmp";
		File file1 = new File(tmpFilename);
		File file = new File(passwdFilename);
		if (!file.renameTo(file1) && file.exists())
			throw new IOException("cannot rename " + file + " to " + file1);

		// open streams:
		BufferedReader in;
		String line;
		try {
			in = new BufferedReader(new FileReader(file1));
			line = in.readLine();
		}
		catch (FileNotFoundException e) {
			line = null;
			in = null;
		}
		BufferedWriter out = new BufferedWriter(new FileWriter(file));

		// verbatim copy, checking for user with the same name:
		String newEntry = name + ":" + passwd + ":" + status + ":" 
		+ fullName + ":" + eMail;
		while (line != null) {
			if (name.equals(getField(line, NAME)) && !line.startsWith("#")) {
				replaced = true;
				out.write(newEntry, 0, newEntry.length());
				out.newLine();
				out.flush();
			} else {
				out.write(line, 0, line.length());
				out.newLine();
				out.flush();
			}
			try {
				line = in.readLine();
			} catch (Exception e) {e.printStackTrace(Log.err);}
		}

		// New user: copy the new entry:
		if (replaced == false) {
			out.write(newEntry, 0, newEntry.length());
			out.newLine();
			out.flush();
		}

		// close streams, delete the backup:
		if (in != null) in.close();
		out.close();
		file1.delete();
	}


	/**
	 * Removes an entry from the passwd table.
	 * Is a null name is given, does nothing.
	 * If such name does not exist, no error message is returned.
	 *
	 * @param name Name to be removed.
	 */
	public void removeEntry(String name) throws IOException {
		if (name == null) return;

		// create backup file:
		String filename = passwdFilename;
		String tmpFilename  = filename + ".tmp";
		File file1 = new File(tmpFilename);
		File file = new File(passwdFilename);
		if (!file.renameTo(file1) && file.exists())
			throw new IOException("cannot rename " + file + " to " + file1);

		// open streams:
		BufferedReader in;
		String line;
		try {
			in = new BufferedReader(new FileReader(file1));
			line = in.readLine();
		} catch (FileNotFoundException e) {
			line = null;
			in = null;
		}
		BufferedWriter out = new BufferedWriter(new FileWriter(file));

		// verbatim copy, except the name to be deleted:
		int index;
		while (line != null) {
			index = line.indexOf(name);
			String first = getField(line, NAME);
			if (name.equals(first) && !line.startsWith("#")) {
				// found the name to be removed, continue (do not copy).
			} else { 
				out.write(line, 0, line.length());
				out.newLine();
				out.flush();
			}
			try {
				line = in.readLine();
			} catch (Exception e) {e.printStackTrace(Log.err);}
		}

		// close streams, delete the backup:
		if (in != null) in.close();
		out.close();
		file1.delete();
	}


	// Utility: encrypt string with a new random salt:
	private String getEncPasswd(String cleansrc) {
		byte salt[] = new byte[16];
		random.nextBytes(salt);
		return getEncPasswd(cleansrc, salt);
	}

	// Utility: salted, iterated hash, PBKDF2$salt$hash in Base64:
	private String getEncPasswd(String cleansrc, byte salt[]) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte hash[] = factory.generateSecret(new PBEKeySpec(cleansrc.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
			return SALTED + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// Utility: unsalted SHA of older files:
	private String getShaPasswd(String cleansrc) {
		byte digest[];
		StringBuffer encodedsrc = new StringBuffer();

		md.update(cleansrc.getBytes());
		digest = md.digest();
		int i;
		for (i = 0; i < digest.length - 1; i++) {
			encodedsrc.append(digest[i] + ".");
		};
		encodedsrc.append(digest[i]);

		return encodedsrc.toString();
	}

	// Returns the i-th field of all entries of the passwd table:
	// name -> field (string), String (field).
	public Hashtable getEntries(int field) {
		// open the database:
		BufferedReader in = null;
		String line = null;
		Hashtable entries = new Hashtable();
		String name = null;
		String value = null;
		try {
			File file = new File(passwdFilename);
			FileReader f = new FileReader(file);
			in = new BufferedReader(f); 
		} catch (FileNotFoundException e) {
			line = e.toString();
			return null;
		} catch (Exception e) {
			line = e.toString();
			e.printStackTrace(Log.err);
			return null;
		};

		while (true) {
			try {
				line = in.readLine();
			} catch (Exception e) {
				Log.out.println("PasswdManager: " + e, 2);
				line = null;
				System.exit(1);
			}

			// check the entry:
			if (line != null && !line.startsWith("#") 
					&& !line.startsWith(" ") && !line.startsWith("\n")) {
				name = getField(line, NAME);
				value = getField(line, field);
				if (name != null) {
					if (value == null) {
						Log.out.println("PasswdManager: user has null password", 2);
						value = new String("");
					}
					entries.put(name, value);
					name = null;
				}
			}

			// EOF:
			if (line == null) break;
		}
		try {
			in.close();
		} catch (Exception e) {e.printStackTrace(Log.err);}

		return entries;
	}


	// Returns the given field of the entry of user name,
	// with fields separated by ':'.
	// If there is no such entry or field, return null.
	private String get(String name, int field) {
		// open the database:
		BufferedReader in = null;
		String line = null;
		String ret = null;
		String tmp = null;
		try {
			File file = new File(passwdFilename);
			FileReader f = new FileReader(file);
			in = new BufferedReader(f); 
		} catch (FileNotFoundException e) {
			line = e.toString();
			return null;
		} catch (Exception e) {
			line = e.toString();
			e.printStackTrace(Log.err);
			return null;
		};

		while (true) {
			try {
				line = in.readLine();
			} catch (Exception e) {
				Log.out.println("PasswdManager: " + e, 2);
				line = null;
				System.exit(1);
			}

			// check the user name:
			if (line != null && !line.startsWith("#") 
					&& !line.startsWith(" ") && !line.startsWith("\n")) {
				tmp = getField(line, NAME);
				if (tmp != null && tmp.equals(name)) {
					ret = getField(line, field);
				}
			}

			// EOF, or found:
			if (line == null || ret != null) break;
		}
		try {
			in.close();
		} catch (Exception e) {e.printStackTrace(Log.err);}

		return ret;
	}


	// Returns a field (counting from 1) 
	// from a string made of substrings separated by ':'
	private String getField(String str, int field) {
		int current;
		int next;
		String ret = null;

		// if there are fewer than four separators: return
		int nfields = getPosition(str, 4);
		if (nfields == -1) return null;

		// read the field:
		switch (field) {
		case NAME:
			current = 0;
			next = getPosition(str, field);
			if (next != -1) ret = str.substring(current, next);
			break;
		case ENUMBER: // Last field in the entry
			current = getPosition(str, field - 1);
			int length = str.length();
			if (current != -1) ret = str.substring(current + 1, length);
			break;
		default:
			current = getPosition(str, field - 1);
			next = getPosition(str, field);
			if (current != -1 && next != -1) ret = str.substring(current + 1, next); 
			break;
		}

		return ret;
	}

	// Utility: find the n'th position of ':' character:
	private int getPosition(String str, int n) {
		int current = 0;
		int i;

		for (i = n; i > 0; i--) {
			if (current == -1) break;
			current = str.indexOf(":", current + 1);
		}

		return current;
	}

}
