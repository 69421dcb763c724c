package mellatix.tango.consts;

/**
 * predeclared constants specify what is done with a message.
 * This constants are used both in message classes
 * and in <b>FSM</b> implementation as a some kind of handshake codes.
 */
public class Const {


/** General command. */
public static final int COMMAND = 1;
/** Finish the work. */
public static final int FINISH = 2;
/** General event. */
public static final int EVENT = 3;
public static final int RJOIN = 4;
/**
 * Message from <b>newcomer</b> (Requester) to <b>master</b>
 * with request for joining. */
public static final int RASK = 5;
/**
 * Message from <b>master</b> (Controller) to <b>newcomer</b>
 * with new participant names list. */
public static final int RANS = 6;
/**
 * Message from <b>master</b> (Controller) to <b>all slaves</b>
 * with updated list of participant names. */
public static final int SUPD = 7;
public static final int MASTER = 8;
public static final int MASK = 9;
public static final int MANS = 10;
public static final int LOGIN = 11;
public static final int LOGACC = 12;
public static final int LOGOUT = 13;
public static final int JOIN = 14;
public static final int JASK = 15;
public static final int JANS = 16;

/**
 * UNDEFINED is not a case in toString, so toString(UNDEFINED) gives "UNDEFINED_CONST", not
 * "UNDEFINED".
 */
public static final int UNDEFINED = -1;

/** Message from the newcomer (Requester) to the master (Controller)
 *  with new participant detail. */
public static final int ADDUPDATE = 23;
/** Message from the master (Controller) to the newcomer (Requester)
 *  with updated list of participant names. */
public static final int REMOVEUPDATE = 24;
/** Message from the new master (Controller) to the all participants
 *  (Requesters) with updated list of participant names (adds new master). */
public static final int MASTERUPDATE = 25;
/** Msg from the logging user to the controlling side ("master") with login request. */
public static final int LOGINUPDATE = 26;
/** Msg from the logging out user to the controlling side ("master") with
 *  logout request. */
public static final int LOGOUTUPDATE = 27;


/** Positive answer to the join or login request. */
public static final int YES = 28;
/** Negative answer to the join or login request. */
public static final int NO = 29;


public static final int CONTROL = 30;
public static final int DATA = 31;


/**
 * Every code must differ from the rest, or the switch in toString will not compile; this value and
 * CRLAID are negative and cannot clash with the small positive codes.
 */
public static final int WATCHER = -1513564951;


public static final int FILEWRONGFORMAT = 34;
public static final int UNABLETOLISTEN = 35;
public static final int UNABLETOCONNECT = 36;
public static final int CACLOSED=37;
public static final int WINDOWCLOSED=38;
public static final int NONE = 39;
public static final int TERMINATEDEND = 40;
public static final int LOGOUTEND = 41;
public static final int CONNECTIONEND = 42;
public static final int CONNBROKEN = 43;
public static final int STARTED = 44;

public static final int GROUP_EVENT = 50;
public static final int PING = 51;
/**
 * OK, TESTING and UNUSED are bytes but widen to int, so they still match the int switch in
 * toString; UNUSED (-127) has no case there.
 */
public static final byte OK = 52;
public static final byte TESTING = 49;
public static final int CRLAID = -7;
public static final byte UNUSED = -127;
public static final int TIMEOUT = 53;
public static final int SERVERSWITCH = 54;


// string representation
public static String toString(int inidCode) {
  // Codes without a case here (UNUSED, UNDEFINED) return "UNDEFINED_CONST".
  switch(inidCode) {
/* 1 */    case COMMAND: return "COMMAND";
/* 2 */    case FINISH: return "FINISH";
/* 3 */    case EVENT: return "EVENT";
/* 4 */    case RJOIN: return "RJOIN";
/* 5 */    case RASK: return "RASK";
/* 6 */    case RANS: return "RANS";
/* 7 */    case SUPD: return "SUPD";
/* 8 */    case MASTER: return "MASTER";
/* 9 */    case MASK: return "MASK";
/* 10 */   case MANS: return "MANS";
/* 11 */   case LOGIN: return "LOGIN"; 
/* 12 */   case LOGACC: return "LOGACC";
/* 13 */   case LOGOUT: return "LOGOUT";
/* 14 */   case JOIN: return "JOIN";
/* 15 */   case JASK: return "JASK";
/* 16 */   case JANS: return "JANS";
  
/* 23 */  case ADDUPDATE: return "ADDUPDATE";
/* 24 */  case REMOVEUPDATE: return "REMOVEUPDATE";
/* 25 */  case MASTERUPDATE: return "MASTERUPDATE";
/* 26 */  case LOGINUPDATE: return "LOGINUPDATE";
/* 27 */  case LOGOUTUPDATE: return "LOGOUTUPDATE";
/* 28 */  case YES: return "YES";
/* 29 */  case NO: return "NO";
/* 30 */  case CONTROL: return "CONTROL";
/* 31 */  case DATA: return "DATA";
/* 34 */  case FILEWRONGFORMAT: return "FILEWRONGFORMAT";
/* 35 */  case UNABLETOLISTEN: return "UNABLETOLISTEN";
/* 36 */  case UNABLETOCONNECT: return "UNABLETOCONNECT";
/* 37 */  case CACLOSED: return "CACLOSED";
/* 38 */  case WINDOWCLOSED: return "WINDOWCLOSED";
/* 39 */  case NONE: return "NONE";
/* 40 */  case TERMINATEDEND: return "TERMINATEDEND";
/* 41 */  case LOGOUTEND: return "LOGOUTEND";
/* 42 */  case CONNECTIONEND: return "CONNECTIONEND";
/* 43 */  case CONNBROKEN: return "CONNBROKEN";
/* 44 */  case STARTED: return "STARTED";
/* 49 */  case TESTING: return "TESTING";
/* 50 */  case GROUP_EVENT: return "GROUP_EVENT";
/* 51 */  case PING: return "PING";
/* 52 */  case OK: return "OK";
/* 53 */  case TIMEOUT: return "TIMEOUT";
/* 54 */  case SERVERSWITCH: return "SERVERSWITCH";

/* -1513564951 */ case WATCHER: return "WATCHER";
/* -7 */  case CRLAID: return "CRLAID";
        
  }
  return "UNDEFINED_CONST";
}


/** Tests if the program is runned in Netscape browser. */
public static boolean inNetscape() {
    try {
        // getProperty may return null or throw a SecurityException inside an applet sandbox;
        // either way the catch answers false.
        String vendor = java.lang.System.getProperty("java.vendor").toLowerCase();
        return (vendor.indexOf("netscape") >= 0);
    } catch(Exception e) {
        return false;
    }
}

/** Tests if the program is runned in MSIE browser. */
public static boolean inMSIE() {
    try {
        String vendor = java.lang.System.getProperty("java.vendor").toLowerCase();
        return (vendor.indexOf("microsoft") >= 0);
    } catch(Exception e) {
        return false;
    }
}

/** Tests if the program is runned in some browser.
 *  (Currently it tests only MSIE and Netscape.)
 */
public static boolean inBrowser() {
    try {
        String vendor = java.lang.System.getProperty("java.vendor").toLowerCase();
        return (vendor.indexOf("netscape") >= 0) 
            || (vendor.indexOf("microsoft") >= 0);
    } catch(Exception e) {
        return false;
    }
}


} // end of declaration of predeclared constants.
