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

/**
 * Class reads the content of the user passwd file and holds it in a Container.
 * It provides methods for retrieving, changing, adding and removing entries.
 */
public class PasswdManager {
   
   private String passwdFilename;                 // filename of the user passwd file
   private MessageDigest md;                      // SHA digest of the passwords stored by older versions
   private SecureRandom random = new SecureRandom(); // source of the salts
   private Hashtable content;                     // a container holding the passwd entries (name,line)
      
   // constants which represent also the position of the corresponding field in one entry
   public static final int NAME = 1;             
   public static final int PASSWORD = 2;  
   public static final int STATUS = 3;    
   public static final int FULLNAME = 4;  
   public static final int EMAIL = 5;
   public static final int ENUMBER = 5;

   private static final String SALTED = "PBKDF2$"; // prefix of a salted password: PBKDF2$salt$hash
   private static final int ITERATIONS = 100000;

   
   
   /**
    * Constructor 
    */
   public PasswdManager(String filename) throws IOException  { 
      passwdFilename = filename;         
      try {
         // throws NoSuchAlgorithmException
         md = java.security.MessageDigest.getInstance("SHA");
      }
      catch(Exception e) { e.printStackTrace(Log.err); }
      
      // read in passwd file and hold it in a container
      content = getContent();
   }
   
   
   
   /**
    * Method sets all instance variables to null
    */
   public void close() {
      passwdFilename = null;
      md = null;
      content = null;
   }
   
   
      
   /**
    * Method returns the password from a specific user.
    */
   public String getPassword(String name) {
      return get(name,PASSWORD);
   }
   
   
   
   /**
    * Method returns the status from a specific user.
    */
   public String getStatus(String name) {
      return get(name,STATUS);
   }
   
   
   
   /**
    * Method returns the fullname from a specific user.
    */
   public String getFullName(String name) {
      return get(name,FULLNAME);
   }
   
   
   
   /**
    * Method returns the email from a specific user.
    */
   public String getEMail(String name) {
      return get(name,EMAIL);
   }

   
   
   /**
    * Method returns all passwords of the file.
    */
   public Hashtable getPasswordEntries() {
      return getEntries(PASSWORD);
   }
   
   
   
   /**
    * Method returns all status entries of the file.
    */
   public Hashtable getStatusEntries() {
      return getEntries(STATUS);
   }
   
   
   
   /**
    * Method returns all fullname entries of the file.
    */
   public Hashtable getFullNameEntries() {
      return getEntries(FULLNAME);
   }
   
   
   
   /**
    * Method returns all email entries of the file.
    */
   public Hashtable getEMailEntries() {
      return getEntries(EMAIL);
   }
   
   
   
   /**
    * Method changes an entry in the content file according to the parameters.
    */
   public void modifyPassword(String name, String value) {
      modifyEntry(name,PASSWORD,value);
   }
   
   
   
   /**
    * Method changes an entry in the content file according to the parameters.
    */
   public void modifyStatus(String name, String value) {
      modifyEntry(name,STATUS,value);
   }
   
   
   
   /**
    * Method changes an entry in the content file according to the parameters.
    */
   public void modifyFullName(String name, String value) {
      modifyEntry(name,FULLNAME,value);
   }
   
   

   /**
    * Method changes an entry in the content file according to the parameters.
    */
   public void modifyEMail(String name, String value) {
      modifyEntry(name,EMAIL,value);     
   }
   
   
   
   /**
    * Method verifies if a password is correct.
    */
   public boolean passwordOK (String name, String decPasswd) {       
      boolean result = false;
      String passwdFromFile = getPassword(name);
      if (decPasswd != null && passwdFromFile != null) {
         // empty stored password matches an empty given password
         if (decPasswd.length() == 0 && passwdFromFile.length() == 0) {
            result = true;
         }
         else {
            // get encrypted password from the plain password, with the stored salt if there is one
            String encPasswd = passwdFromFile.startsWith(SALTED)
               ? getEncPasswd(decPasswd, Base64.getDecoder().decode(passwdFromFile.split("\\$")[1]))
               : getShaPasswd(decPasswd);
            result = encPasswd.equals(passwdFromFile);
         }  
         return result;
      }
      return false;     
   }
   
   
   
   /**
    * Method adds a password entry to the existing container content.
    */
   public void addEntry(String name, String decPasswd, String status, String fullName, String eMail) {
      if (name == null || decPasswd == null || status == null || fullName == null || eMail == null) {
         return;   
      }
      String encPasswd = getEncPasswd(decPasswd);
      String newLine = new StringBuffer(name).append(":").append(encPasswd).append(":").append(status).append(":").append(fullName).append(":").append(eMail).toString();
      content.put(name,newLine);
   }

   

   /**
    * Method removes an entry from the container content.
    */
   public void removeEntry(String name) {
      if (name == null) return;
      content.remove(name);
   }
   
   
   
   /**
    * Method returns the encrypted password with a new random salt.
    */
   private String getEncPasswd(String decPasswd) {
      byte salt[] = new byte[16];
      random.nextBytes(salt);
      return getEncPasswd(decPasswd, salt);
   }



   /**
    * Method returns the salted, iterated hash of a password as PBKDF2$salt$hash in Base64.
    */
   private String getEncPasswd(String decPasswd, byte salt[]) {
      try {
         SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
         byte table[] = factory.generateSecret(new PBEKeySpec(decPasswd.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
         return new StringBuffer(SALTED).append(Base64.getEncoder().encodeToString(salt)).append("$").append(Base64.getEncoder().encodeToString(table)).toString();
      }
      catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
   }



   /**
    * Method returns the unsalted SHA password of older files as dot separated decimal byte values.
    */
   private String getShaPasswd(String decPasswd) {
      StringBuffer tmpPasswd = new StringBuffer();
      md.update(decPasswd.getBytes());
      byte table[] = md.digest();
      
      int i;
      for (i = 0; i < table.length-1; i++) {
         tmpPasswd.append(new StringBuffer(String.valueOf(table[i])).append(".").toString());
      }
      tmpPasswd.append(String.valueOf(table[i]));
      return tmpPasswd.toString();
   }

   
      
   /**
    * Method retrieves all entries of one column.
    */
   public Hashtable getEntries(int column) { 
      String data = null;
      Hashtable result = new Hashtable();
      Enumeration names = content.keys();
      while (names.hasMoreElements()) {
         String user = (String) names.nextElement();
         String line = (String) content.get(user);
         if (line != null) {
            data = getField(line,column);
            if (data == null) {// protect against null to String
               Log.out.println(new StringBuffer("PasswdManager: null data at position").append(column).toString(),2);
               data = new String("");
            }
            result.put(user,data);
            data = null;
         }
      }
      return result;
   }
   
   
   
   /**
    * Method writes the content of the container to a passwd file.
    */
   public void update() throws IOException {
      update(passwdFilename);
   }
   
   
   
   /**
    * Method writes the content of the container to a specified passwd file.
    */
   public void update(String filename) throws IOException {
      Date today = new Date();
      Enumeration lines = content.elements();
      
      String header1 = "# Configuration File for Tango Interactive Collaboration Server";
      String header2 = new StringBuffer("# Created:").append(today).toString();
      String header3 = "# This is a generated file. Do not edit!";
      File passwdFile = new File(filename);  
      FileWriter passwdFileWrite = new FileWriter(passwdFile);
      BufferedWriter bWriteFile = new BufferedWriter(passwdFileWrite);
      try {
         bWriteFile.write(header1,0,header1.length());
         bWriteFile.newLine(); 
         bWriteFile.write(header2,0,header2.length());
         bWriteFile.newLine();
         bWriteFile.write(header3,0,header3.length());
         bWriteFile.newLine();

         while (lines.hasMoreElements()) {
            String line = (String) lines.nextElement();
            bWriteFile.write(line,0,line.length()); 
            bWriteFile.newLine(); 
            bWriteFile.flush(); 
         }
      }
      finally {
         bWriteFile.close();
      }
   }
   
   
   
   /**
    * Method reads the passwd file line by line and stores every valid
    * entry, keyed by its user name, in a hashtable.
    * An unreadable file yields an empty hashtable.
    */
   private Hashtable getContent() throws IOException {
      
      FileReader passwdFileRead = null;
      File passwdFile = null;
      String line = null;
      String user = null;
      String data = null;
      Hashtable result = new Hashtable();
      
      try {
         passwdFile = new File(passwdFilename);  
         passwdFileRead = new FileReader(passwdFile);
      }
      catch (Exception e) { return result; }
      BufferedReader bufferedFile = new BufferedReader(passwdFileRead);
      
      do {
         try {
            // read in config file
            line = bufferedFile.readLine();
         }
         catch (IOException e) {
            Log.out.println(new StringBuffer("PasswdManager: ").append(e).toString(),2);
            line = null;
            passwdFileRead.close();
            throw e;
         }  
         if (line == null || line.startsWith("#") || line.startsWith(" ") || line.startsWith("\n")) {
            continue; 
         }
         
         // check for username:
         user = getField(line,NAME);
         
         // the whole line is stored as the entry
         data = line;
         
         // protect against null
         if (user != null) {// store only entries which have a valid user name
            if (data == null) {
               Log.out.println("PasswdManager: line empty",2);
               data = new String(""); // protect against null to String
            }
            result.put(user,data);
            data = null;
         }
         
      }
      while (line != null);
      passwdFileRead.close();
      return result;
   }
   

   
   /**
    * Method returns a specific entry from the existing container.
    */
   private String get (String name, int column) {
      String field = null;
      String line = (String) content.get(name);
      if (line != null) {
         field = getField(line,column);
      }
      return field;
   }

   

   /**
    * Method returns the field at the given column of one line,
    * or null if the line has fewer than five fields.
    */
   private String getField (String line, int column) {
      int pos1 = 0;
      int pos2 = 0;
      String result = null;
     
      pos2 = getPosition(line,4);// 4th position
      if (pos2 == -1)
         return null;// protect against wrong entries
      
      switch (column) {
         case NAME:
            pos1 = 0;
            pos1 = getPosition(line,column);
            if (pos1 != -1)   {// is first entry?
               result = line.substring(pos1 - pos1,pos1);
            }
            break;
            
        case ENUMBER:
            pos1 = getPosition(line,column - 1);
            int end = line.length();
            if (pos1 != -1)   {// last entry runs to the end of the line
               result = line.substring(pos1+1,end);
            }        
            break;

         default:
            pos1 = getPosition(line,column - 1);
            pos2 = getPosition(line,column);
            if (pos1 != -1 && pos2 != -1)   {// isn't last entry?  
               result = line.substring(pos1+1,pos2);
            }         
      }
      return result;   
   }
 


   /**
    * Method returns the position of the given occurence of ':' in a line, or -1.
    */
   private int getPosition(String line,int occurence) {
      int position = 0;
      int tmp = 0;
      while (occurence > 0 && position != -1) {
         position = line.indexOf(":", tmp + 1);
         tmp = position;
         occurence = occurence-1;
      }
      return position;   
   }
   
   
   
   /**
    * Method changes an entry in the content file according to the parameters.
    */
   private void modifyEntry(String name,int position, String newValue) {
      String value;
      String[] valueTable = new String[ENUMBER+1];
      for (int i = 1; i <= ENUMBER; i++) {  
         if (i == position) {
            if (position == PASSWORD) {
               value = getEncPasswd(newValue);
            }
            else {
               value = newValue;
            }
         }         
         else { // keep the other values
            value = get(name,i);
         }
         valueTable[i] = value; // fill table with new and unchanged values
      }
      removeEntry(name);
      String newLine = new StringBuffer(String.valueOf(valueTable[1])).append(":").append(valueTable[2]).append(":").append(valueTable[3]).append(":").append(valueTable[4]).append(":").append(valueTable[ENUMBER]).toString();
      content.put(name,newLine);
   }
}
