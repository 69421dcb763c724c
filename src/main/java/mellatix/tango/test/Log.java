/*
 * Sends messages to a PrintWriter that filters them by level and writes fixed-format event
 * records. One of the two init methods must run first: it builds a single Log on a file or on
 * System.out and publishes it as both out and err. Only println(msg,level) and print(msg,level)
 * check the level; the printSERVER_, printUSER_ and printSESSION_ methods always write their
 * lines.
 */
package mellatix.tango.test;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Class handles messages.
 */
public class Log extends PrintWriter {

   /**
    * Both fields stay null until an init method runs, and each init gives them the same instance,
    * so errors and normal output share one stream and a later init replaces both.
    */
   public static Log out = null;
   public static Log err = null;
   
   /**
    * Threshold for the level-checked methods: a message is written only if its level is at or
    * below this value.
    */
   private int level;
   public static final String OK = "OK";
   public static final String FAILED = "FAILED";
   public static final String LOCAL = "LOCAL";
   public static final String REMOTE = "REMOTE";
   public static final String NONE = "NONE";
   public static final String CONN_BROKEN = "CONNECTION_BROKEN";
   public static final String FAILED_DENIED = "FAILED_DENIED";
   public static final String FAILED_REMOTEDENIED = "FAILED_REMOTEDENIED";
   public static final String FAILED_PRESENT = "FAILED_PRESENT";
   public static final String TIMEOUT = "TIMEOUT";
   public static final String FAILED_PASSWORD = "FAILED_PASSWORD";

        
   /**
    * FileOutputStream opened without append, so an existing file is truncated; a failure to open
    * it propagates to the caller and leaves out and err unchanged.
    */
   public static void init(String filename,int level) throws IOException {
      FileOutputStream stream = new FileOutputStream(filename);
      out = new Log(stream,level);
      err = out;     
   }
   
   
   
   public static void init(int level) throws IOException {
      out = new Log(System.out,level);
      err = out;
   }
   
   
   
    /**
     * Passing true turns on autoflush, so every println reaches the stream at once; the
     * constructor is private, so instances come only from init.
     */
    private Log(OutputStream stream,int level) throws IOException {
      super(stream,true);
      this.level = level;
    }

    
    
    /**
     * Writes three tagged lines at any level; the Date arguments are printed through their default
     * toString.
     */
    public void printSERVER_INIT(String version,String host,String ip,int port,String passwords,String company,String contact,Date expDate,String status,Date time) {
      println(new StringBuffer("SERVER_INIT1: VERSION=").append(version).append(" HOST=").append(host).append(" IP=").append(ip).append(" PORT=").append(port).append(" STATUS=").append(status).toString());
      println(new StringBuffer("SERVER_INIT2: PASSWORDS=").append(passwords).append(" EXPDATE=").append(expDate).append(" TIME=").append(time).toString());
      println(new StringBuffer("SERVER_INIT3: COMPANY=").append(company).append(" CONTACT=").append(contact).toString());
    }

    
    
    /**
     * Same three lines, but the expiry date is taken as text and the second line adds a USERS=
     * field.
     */
    public void printSERVER_INIT(String version,String host,String ip,int port,String passwords,String company,String contact,String expDate,String allowedUsers,String status,Date time) {
      println(new StringBuffer("SERVER_INIT1: VERSION=").append(version).append(" HOST=").append(host).append(" IP=").append(ip).append(" PORT=").append(port).append(" STATUS=").append(status).toString());
      println(new StringBuffer("SERVER_INIT2: PASSWORDS=").append(passwords).append(" EXPDATE=").append(expDate).append(" USERS=").append(allowedUsers).append(" TIME=").append(time).toString());
      println(new StringBuffer("SERVER_INIT3: COMPANY=").append(company).append(" CONTACT=").append(contact).toString());
    }



    public void printSERVER_REGISTER(String host,int port,String status,Date time) {
      println(new StringBuffer("SERVER_REGISTER: HOST=").append(host).append(" PORT=").append(port).append(" STATUS=").append(status).append(" TIME=").append(time).toString());
    }



   public void printUSER_LOGIN(String name,int uid,String usrStat,String host,String ip,String status,Date time) {
      println(new StringBuffer("USER_LOGIN: NAME=").append(name).append(" UID=").append(uid).append(" USRSTAT=").append(usrStat).append(" HOST=").append(host).append(" IP=").append(ip).append(" STATUS=").append(status).append(" TIME=").append(time).toString());
    }
    
   
   
    public void printUSER_LOGOUT(String name,int uid,String status,Date time) {
      println(new StringBuffer("USER_LOGOUT: NAME=").append(name).append(" UID=").append(uid).append(" STATUS=").append(status).append(" TIME=").append(time).toString());
    }

    
    
    public void printSESSION_START(String name,int uid,int at,int sid,String status,Date time) {
      println(new StringBuffer("SESSION_START: NAME=").append(name).append(" UID=").append(uid).append(" AT=").append(at).append(" SID=").append(sid).append(" STATUS=").append(status).append(" TIME=").append(time).toString());
    }
    
    
    
    public void printSESSION_TERM(String name,int uid,int at,int sid,String status,Date time) {
      println(new StringBuffer("SESSION_TERM: NAME=").append(name).append(" UID=").append(uid).append(" AT=").append(at).append(" SID=").append(sid).append(" STATUS=").append(status).append(" TIME=").append(time).toString());
    }
    
    
    
    /**
     * The unused parameter is accepted but never written to the record.
     */
    public void printSESSION_JOIN(String name,int uid,String master,int muid,int at,int sid,int aid,String unused,String status,Date time) {
      println(new StringBuffer("SESSION_JOIN: NAME=").append(name).append(" UID=").append(uid).append(" MASTER=").append(master).append(" MUID=").append(muid).append(" AT=").append(at).append(" SID=").append(sid).append(" AID=").append(aid).append(" STATUS=").append(status).append(" TIME=").append(time).toString());
    }
  
    
    
    public void printSESSION_LEAVE(String name,int uid,String master,int muid,int at,int sid,int aid,String unused,String status,Date time) {
      println(new StringBuffer("SESSION_LEAVE: NAME=").append(name).append(" UID=").append(uid).append(" MASTER=").append(master).append(" MUID=").append(muid).append(" AT=").append(at).append(" SID=").append(sid).append(" AID=").append(aid).append(" STATUS=").append(status).append(" TIME=").append(time).toString());
    }  

    
    
    /**
     * With level 2, a call such as PasswdManager's println(text,2) is written, while one at level
     * 3 is dropped.
     */
    public void println(String msg,int msgLevel) {
      if (msgLevel <= level) println(msg);
   }
    
    
      
    /**
     * Applies the same level check as println, but writes no line ending.
     */
    public void print(String msg,int msgLevel) {
      if (msgLevel <= level) print(msg);
   }
      
}
