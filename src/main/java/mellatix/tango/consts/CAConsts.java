package mellatix.tango.consts;

/**
 * This class contains the predeclared constants for communication between Communication Agent
 * and the application. (in their own semantics)
 */
public class CAConsts {

/* for <Type> in MasterMessage on both directions ---------------*/
/**
 * To obtain the whether we can act as a Master.
 */
public static final byte ISMASTER = 1;
/** 
 * To obtain the name / information about the local user.
 */
public static final byte USERNAME = 2;
/** 
 * To set the name / information about master user.
 */
public static final byte MASTERNAME = 3;
/** 
 * To obtain the name / information about the local machine.
 */
public static final byte HOSTNAME = 4;
/**
 * To obtain the names of all session participants.
 */
public static final byte PARTICIPANTS = 5;
/**
 * To set the request for taking active part in activity control.
 */
public static final byte ACTIVEUSERS = 6;
/**
 * To obtain the locally active applications names.
 */
public static final byte LOCALAPPS = 7;
/**
 * After change of local information (say <CODE>"USERNAME"</CODE>) this
 * constant must be sent to Communication Agent.
 */
public static final byte DATAPASS = 8;

/**
 * YES and NO travel as the second byte of an ISMASTER answer, so a master answer reads {ISMASTER,
 * YES} = {1, 10}.
 */
public static final byte YES = 10;
public static final byte NO = 11;


public static final byte TERMINATE = 12;
public static final byte ROLES = 14;
public static final byte GEOMETRY = 15;
public static final byte APPVERSION = 16;

// defcon codes
public static final byte DEFCON_DATA = 50;

/* focus and audio status codes */

public static final byte AUDIO_OFF = 121;
public static final byte FOCUS = 122;
public static final byte AUDIO_ON = 123;
public static final byte PARTIPUID = 125;
public static final byte CROSS = 126;


/**
 * Participants message codes.
 */
public static final byte JOIN = 0x3C;

/**
 * JOIN, NEW, LEAVE and DELETE take 0x3C to 0x3F (60 to 63), apart from every other code here; two
 * constants with one value would not compile as case labels in toString.
 */
public static final byte NEW = 0x3D;

public static final byte LEAVE = 0x3E;

public static final byte DELETE = 0x3F;


/**
 * Maps a type code to its name for logging. HOSTNAME, ACTIVEUSERS, YES, NO, DEFCON_DATA, AUDIO_OFF
 * and AUDIO_ON are not listed, so they come back as "UNDEFINED".
 */
public static String toString(byte type) {
  switch(type) {
    case ISMASTER: return "ISMASTER";
    case USERNAME: return "USERNAME";
    case MASTERNAME: return "MASTERNAME";
    case PARTICIPANTS: return "PARTICIPANTS";
    case LOCALAPPS: return "LOCALAPPS";
    case DATAPASS: return "DATAPASS";
    case TERMINATE: return "TERMINATE";
    case APPVERSION: return "APPVERSION";
    case ROLES: return "ROLES";
    case GEOMETRY: return "GEOMETRY";
    case FOCUS: return "FOCUS";
    case NEW: return "NEW";
    case DELETE: return "DELETE";
    case JOIN: return "JOIN";
    case LEAVE: return "LEAVE";
    case CROSS: return "CROSS";
    case PARTIPUID: return "PARTIPUID";
  }
  // Any value without a case ends here, including negative bytes.
  return "UNDEFINED";
}

}
