package mellatix.tango.consts;

import mellatix.tango.test.Log;

/**
 * Tango identifiers
 */
public class Const
{
    /**
     * command falls into Stream
     */
    static public final int COMMAND = 1;

    /**
     * finish falls into Stream
     */
    static public final int FINISH = 2;

    /**
     * individual event falls into Stream
     */
    static public final int EVENT = 3;

    /**
     * room join response
     */
    static public final int RJOIN = 4;

    /**
     * another user asked to join for this conference
     */
    static public final int RASK = 5;

    /**
     * reply for RASK
     */
    static public final int RANS = 6;

    /**
     * this user supports master's operations
     */
    static public final int SUPD = 7;

    /**
     * this user is master of this conference
     */
    static public final int MASTER = 8;

    /**
     * this user wants master's operations
     */
    static public final int MASK = 9;

    /**
     * server's reply for MASK message
     */
    static public final int MANS = 10;

    /**
     * this user would like to login
     */
    static public final int LOGIN = 11;

    /**
     * this user has been successfully logged in
     */
    static public final int LOGACC = 12;

    /**
     * this user would like to log out
     */
    static public final int LOGOUT = 13;

    /**
     * this user would like to join a room
     */
    static public final int JOIN = 14;

    /**
     * another one would like to join your room
     */
    static public final int JASK = 15;

    static public final int JANS = 16;

    /**
     * current user has done something
     */
    static public final int ADDUPDATE = 23;

    /**
     * current user has done something
     */
    static public final int REMOVEUPDATE = 24;

    /**
     * current user has done something
     */
    static public final int MASTERUPDATE = 25;

    /**
     * current user has done something
     */
    static public final int LOGINUPDATE = 26;

    /**
     * current user has done something
     */
    static public final int LOGOUTUPDATE = 27;

    /**
     * answer for something
     */
    static public final int YES = 28;

    /**
     * answer for something
     */
    static public final int NO = 29;

    /**
     * control dataType on server
     */
    static public final int CONTROL = 30;

    /**
     * data dataType on server
     */
    static public final int DATA = 31;

    /**
     * undefined
     */
    static public final int UNDEFINED = -1;

    /**
     * unused constant
     */
    static public final byte UNUSED = -127;

    /**
     * wrong file format
     */
    static public final int FILEWRONGFORMAT = 34;

    /**
     * cannot establish ServerSocket
     */
    static public final int UNABLETOLISTEN = 35;

    /**
     * cannot establish connection
     */
    static public final int UNABLETOCONNECT = 36;

    static public final int CACLOSED = 37;

    /**
     * window has been closed
     */
    static public final int WINDOWCLOSED = 38;

    /**
     * some action is not in the right context
     */
    static public final int NONE = 39;

    /**
     * connection has been terminated permanently
     */
    static public final int TERMINATEDEND = 40;

    /**
     * connection has been temporarily ended
     */
    static public final int LOGOUTEND = 41;

    /**
     * finish connection at this moment
     */
    static public final int CONNECTIONEND = 42;

    /**
     * connection is broken
     */
    static public final int CONNBROKEN = 43;

    /**
     * initial server connection
     */
    static public final int STARTED = 44;

    /**
     * unifying constant for all kinds of events
     */
    static public final int GROUP_EVENT = 50;

    /**
     * test constant
     */
    static public final byte TESTING = 49;

    /**
     * test constant
     */
    static public final int PING = 51;

    /**
     * test constant
     */
    static public final byte OK = 52;

    /**
     * timeout
     */
    static public final int TIMEOUT = 53;

    /**
     * crucial almost-fatal error on server
     */
    static public final int CRLAID = -7;

    /**
     * returns the name of the given constant
     */
    static public String toString(int i) {
        switch(i) {
        case -1:
            return "UNDEFINED";

        case 1:
            return "COMMAND";
        case 2:
            return "FINISH";
        case 3:
            return "EVENT";
        case 4:
            return "RJOIN";
        case 5:
            return "RASK";
        case 6:
            return "RANS";
        case 7:
            return "SUPD";
        case 8:
            return "MASTER";
        case 9:
            return "MASK";
        case 10:
            return "MANS";
        case 11:
            return "LOGIN";
        case 12:
            return "LOGACC";
        case 13:
            return "LOGOUT";
        case 14:
            return "JOIN";
        case 15:
            return "JASK";
        case 16:
            return "JANS";

        case 23:
            return "ADDUPDATE";
        case 24:
            return "REMOVEUPDATE";
        case 25:
            return "MASTERUPDATE";
        case 26:
            return "LOGINUPDATE";
        case 27:
            return "LOGOUTUPDATE";

        case 28:
            return "YES";
        case 29:
            return "NO";

        case 30:
            return "CONTROL";
        case 31:
            return "DATA";

        case 34:
            return "FILEWRONGFORMAT";
        case 35:
            return "UNABLETOLISTEN";
        case 36:
            return "UNABLETOCONNECT";
        case 37:
            return "CACLOSED";
        case 38:
            return "WINDOWCLOSED";
        case 39:
            return "NONE";
        case 40:
            return "TERMINATEDEND";
        case 41:
            return "LOGOUTEND";
        case 42:
            return "CONNECTIONEND";
        case 43:
            return "CONNBROKEN";
        case 44:
            return "STARTED";

        case 50:
            return "GROUP_EVENT";

        case 49:
            return "TESTING";

        case 51:
            return "PING";
        case 52:
            return "OK";
        case 53:
            return "TIMEOUT";

        case -7:
            return "CRLAID";
        }
        return "UNDEFINED_CONST";
    }

    /**
     * checks whether the java vendor is Netscape
     */
    public static boolean inNetscape() {
     String aInternetBrowser=(System.getProperty("java.vendor")).toLowerCase();
     boolean isInNS=aInternetBrowser.indexOf("netscape")>=0;
     Log.out.println("BROWSER"+aInternetBrowser+":"+isInNS,2);
     return isInNS;
    }
}
