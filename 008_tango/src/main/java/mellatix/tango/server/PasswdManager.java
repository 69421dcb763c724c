package mellatix.tango.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import mellatix.tango.test.Log;

public class PasswdManager {

  private String passwdFilename;
  private MessageDigest md; // unsalted SHA of the passwords stored by older versions
  private SecureRandom random = new SecureRandom();
  private Hashtable content;
  
  public static final int NAME = 1;
  public static final int PASSWORD = 2;
  public static final int STATUS = 3;
  public static final int FULLNAME = 4;
  public static final int EMAIL = 5;

  public static final int ENUMBER = 5; // number of components

  private static final String SALTED = "PBKDF2$"; // prefix of a salted password: PBKDF2$salt$hash
  private static final int ITERATIONS = 100000;

  public PasswdManager(String passwdFilename) throws IOException {
	this.passwdFilename = passwdFilename;
	try {
	  md = MessageDigest.getInstance("SHA");
	}
	catch (Exception e) {
	  e.printStackTrace(Log.err);
	}
	content = getContent();
  }

  public void close() {
	this.passwdFilename = null;
    this.md = null;
	this.content = null;
  }

  public String getPassword(String name) {
	return get(name, PASSWORD);
  }

  public String getStatus(String name) {
	return get(name, STATUS);
  }

  public String getFullName(String name) {
	return get(name, FULLNAME);
  }

  public String getEMail(String name) {
	return get(name, EMAIL);
  }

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

  public boolean passwordOK(String name, String password) {

	String pw;

	pw = getPassword(name);

	if (password == null || pw == null) {
	  return false;
	}
	if (password.length() == 0 && pw.length() == 0) {
	  return true;
	}
	String encPW = pw.startsWith(SALTED)
	  ? getEncPasswd(password, Base64.getDecoder().decode(pw.split("\\$")[1]))
	  : getShaPasswd(password);
	if (encPW.equals(pw) == true) {
	  return true;
	}
	else {
	  return false;
	}
  }

  public void addEntry(String name, String password, String status, String fullname, String email) throws IOException {
	
	if (name == null || password == null || status == null || fullname == null || email == null) {
	  return; // should this be an exception?
	}
	String encPW = getEncPasswd(password);
	String line = name + ":" + encPW + ":" + status + ":" + fullname + ":" + email;
	content.put(name, line);
  }

  public void removeEntry(String name) throws IOException {
	if (name == null) {
	  return; // should this be an exception?
	} 
	content.remove(name);
  }

  private String getEncPasswd(String passwd) {
	byte[] salt = new byte[16];
	random.nextBytes(salt);
	return getEncPasswd(passwd, salt);
  }

  // salted, iterated hash: PBKDF2$salt$hash in Base64
  private String getEncPasswd(String passwd, byte[] salt) {
	try {
	  SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
	  byte[] hash = factory.generateSecret(new PBEKeySpec(passwd.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
	  return SALTED + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
	}
	catch (GeneralSecurityException e) {
	  throw new IllegalStateException(e);
	}
  }

  private String getShaPasswd(String passwd) {

	StringBuffer encPW = new StringBuffer();
	md.update(passwd.getBytes());
	byte[] encoded = md.digest();
	int i = 0;

	for (i = 0; i < encoded.length - 1; i++) {
	  encPW.append(encoded[i] + ".");
	}
	encPW.append(encoded[i]);
	return encPW.toString();
  }

  public Hashtable getEntries(int field) {
	
	String key = null, line = null, entry = null;
      
	Hashtable result = new Hashtable();
	Enumeration keys = content.keys();
	
	while (keys.hasMoreElements() == true) {
	  key = (String) keys.nextElement();
	  line = (String) content.get(key);
	  if(line != null) {
		entry = getField(line, field);
		if (entry == null) {
		  Log.out.println("PasswdManager: null data at position" + field, 2);
		  entry = new String("");
		}
		result.put(key, entry);
	  }
	}
	return result;
  }

  public void update() throws IOException {
	update(passwdFilename);
  }

  public void update(String filename) throws IOException {
	
	Date currentTime = new Date();
	Enumeration entries = content.elements();
	String cTimeLine = "# Configuration File for Tango Interactive Collaboration Server";
	String dateLine = new StringBuffer("# Created:" + currentTime).toString();
	String warningLine = "# This is a generated file. Do not edit!";
	
	File fileHandle = new File(filename); 
	FileWriter fileWriter = new FileWriter(fileHandle);
	BufferedWriter bw = new BufferedWriter(fileWriter);
	
	try {
	  bw.write(cTimeLine, 0, cTimeLine.length());
	  bw.newLine();
	  bw.write(dateLine, 0, dateLine.length());
	  bw.newLine();
	  bw.write(warningLine, 0, warningLine.length());
	  bw.newLine();

	  while (entries.hasMoreElements()) {
		String entry = (String) entries.nextElement();
		bw.write(entry, 0, entry.length());
		bw.newLine();
		bw.flush();
	  }
	}
	finally {
	  bw.close();
	}
  }

  private Hashtable getContent() throws IOException {

	File fileHandle;
	FileReader fileReader;
	BufferedReader br;
	String line = null, entry = null;
	Hashtable result = new Hashtable();

	try { 
	  fileHandle = new File(passwdFilename);
	  fileReader = new FileReader(fileHandle);
	  br = new BufferedReader(fileReader);
	}
	catch (Exception e) {
	  return result;
	}

	do {
	  try {
		line = br.readLine();
	  }
	  catch (IOException e) {
		Log.out.println("PasswdManager: " + e, 2);
		line = null;
		fileReader.close();
		throw e;
	  }

	  if (line != null) {
		if (line.startsWith("#") != true && line.startsWith(" ") != true && line.startsWith("\n") != true) {
		  entry = getField(line, NAME);
		  if (entry != null) {
			String value = line;
			if (value == null) {
			  Log.out.println("PasswdManager: line empty", 2);
			  value = new String("");
			}
			result.put(entry, value);
		  }
		}
	  }
	} while (line != null);

	fileReader.close();

	return result;
  }

  private String get(String name, int field) {

	String value = null;
	String line = (String) content.get(name);
	if (line != null) {
	  value = getField(line, field);
	}
	return value;
  }

  private String getField(String line, int field) {

	int startPos = 0, endPos = 0;
	int length = 0;
	String entry = null;

	if (getPosition(line, 4) == -1) return null; // a valid line needs at least four separators
	switch (field) {
	  case NAME :
		startPos = 0; 
		endPos = getPosition(line, field);
		if (endPos != -1) {                     
		  entry = line.substring(startPos, endPos);
		}
		break;
	  case EMAIL :
		startPos = getPosition(line, field-1);
		length = line.length();
		if (startPos != -1 ) {
		  entry = line.substring(startPos + 1, length);
		}
		break;
	  default :
		startPos = getPosition(line, field - 1);
		endPos = getPosition(line, field);
		if (startPos != -1 && endPos != -1 ) {
		  entry = line.substring(startPos + 1, endPos);
		}
		break;
	}
	return entry;
  }

  private int getPosition(String line, int field) {
	
	int i, startPos = 0, comma = 0;
	
	for (i = 0; i < field && comma != -1; i++) {
	  startPos = comma;
	  comma = line.indexOf(":", startPos + 1);
	}
	return comma;
  }
}
