package mellatix.tango.protocols;

import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.CommandMessage;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.FinishMessage;
import mellatix.tango.messages.GroupEventMessage;
import mellatix.tango.messages.JansMessage;
import mellatix.tango.messages.JaskMessage;
import mellatix.tango.messages.JoinMessage;
import mellatix.tango.messages.LogaccMessage;
import mellatix.tango.messages.LoginMessage;
import mellatix.tango.messages.LogoutMessage;
import mellatix.tango.messages.MansMessage;
import mellatix.tango.messages.MaskMessage;
import mellatix.tango.messages.MasterMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.messages.PingMessage;
import mellatix.tango.messages.RansMessage;
import mellatix.tango.messages.RaskMessage;
import mellatix.tango.messages.ResetMessage;
import mellatix.tango.messages.RjoinMessage;
import mellatix.tango.messages.StartedMessage;
import mellatix.tango.messages.SupdMessage;
import mellatix.tango.server.LicenseManager;
import mellatix.tango.structures.Applications;
import mellatix.tango.structures.DbSessions;
import mellatix.tango.test.Log;
import mellatix.tango.threads.ComThread;
import mellatix.tango.threads.DbThread;
import mellatix.tango.threads.ThreadOut;
import mellatix.tango.threads.Timeout;

/**
 * This class implements the protocol that is run with each client connection.<br>
 */
public class ServerProtocol extends Protocol{
	
	private static final String CL = "ServerProtocol";
	
	/** Pipe for passing messages to the client */
	protected ThreadOut out;
	/** Handles message sending and receiving for all client connections */
	protected ComThread comThread;
	/** Database thread for storing session data and assigning IDs */
	protected DbThread dbThread;
	/** Timeout thread */
	protected Timeout timeout;
	/** The UID of the user the connection belongs to */
	protected int UID;	
	/** True when connected user is logged in */
	private boolean logged_in;	
	
	/**
	 * Creates a new ServerProtocol for the client connection on the given
	 * ThreadOut.
	 * @param out the ThreadOut that belongs to the client
	 * @param comThread the ComThread
	 * @param dbThread the DbThread
	 * @param timeout the Timeout thread
	 */
	public ServerProtocol(ThreadOut out, ComThread comThread, DbThread dbThread, Timeout timeout)
	{
		this.out = out;
		this.comThread = comThread;
		this.dbThread = dbThread;
		this.timeout = timeout;
		
		UID = 0;
		logged_in = false;
	}
		
	/**
	 * Handles a <b>JOIN</b> message.<br>
	 * Checks whether the user denoted by <i>this</i> ServerProtocol is already in a session.
	 * If the SID of the message to be handled is 0, this means that a new empty
	 * session is to be opened that will have the specified AT (application
	 * task type).<br>
	 * If the SID is something else, this session has already been opened.
	 * The message is forwarded to the master of that session, that is then decides
	 * which application of which type can be added and joined to the session.<br>
	 * In both cases user must be logged in (that is first send a LOGIN message).<br>
	 * Does nothing if error in message occurs.
	 */
	public void handleJOIN(JoinMessage m)
	{
        Log.out.println(CL + "." + UID + ".handleJOIN(" + m + ")", 2);

        int sid; 	// sid of the session
        int at; 	// type of application
        
		sid = m.getSID();
		at = m.getAT();
				
		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleJOIN(): user not logged!", 2);			
			return;
		}
			        	          
        synchronized (dbThread) {
            if (dbThread.getApplications().inSession(sid, UID) == false) {
                if (sid == 0) {
                    // Opening a new empty session...
                    int SID, AID; // identifiers

                    SID = assignSID();
                    // Add new session to the database and set type of session
                    dbThread.getSessions().addSession(SID, at, UID);
                    comThread.getSessionTable().addSession(SID);
                    Log.out.println(CL + "." + UID + ".handleJOIN(): new SID=" + SID
                        + ", type=" + dbThread.getSessions().getType(SID), 2);

                    // Add application to the database
                    AID = assignAID();
                    dbThread.getApplications().addApplication(AID, SID, UID);
                    Log.out.println(CL + "." + UID + ".handleJOIN(): added AID=" + AID
                        + " to SID=" + SID + " and disabled", 2);
                    CommandMessage com = new CommandMessage(at, "EMPTY", AID, SID);

                    // return OK
                    out.putMessage(com);

                    // The application stays disabled until the started-message
                    // is received.
                } else {
                    // session with SID is already opened!
                    int master, slave;	// master and slave UID

                    master = dbThread.getSessions().getMaster(sid);
                    if (master == -1) {	// error with SID
                        Log.err.println(CL + "." + UID + ".handleJOIN(): SID="
                            + sid + " does not exist!", 2);
                        return;
                    } else {
                        slave = UID;
                        // Let master decide, what to do...
                        comThread.getThread(master).putMessage(new JaskMessage(at, sid, slave));
                    }
                }
            } else {
                Log.err.println(CL + "." + UID
                    + ".handleJOIN(): user already in session!", 2);
                //client already in a session, do nothing
                }
        }
        dbThread.getApplications().list();
        dbThread.getSessions().list();
	}
	
	/**
	 * Handles a <b>JANS</b> message.<br>
	 * This message should only be received from the master of a session.
	 * The answer to the request posted by the client is retrieved. If the
	 * master denied access (DENIED in message) the answer is passed on to
	 * the client. User can try to join another session then.<br>
	 * Otherwise:<br>
	 * The application is registered to the db as an application in the
	 * specified session where the specified user can handle. Application is
	 * disabled until the appropriate started message is received from the
	 * user.<br>
	 * Does nothing if error in message occurs.
	 */
	public void handleJANS(JansMessage m)
	{
        Log.out.println(CL + "." + UID + ".handleJANS(" + m + ")", 2);

        int at; // AT of to be started application
        int sid; // SID of session
        int uid; 	// UID of user who posted request
        int answer; // the answer

		at = m.getAT();
		sid = m.getSID();
		uid = m.getUID();
		answer = m.getAnswer();
				
		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleJANS(): user not logged!", 2);			
			return;
		}        
        
        synchronized (dbThread) {
            // sender is master of session with SID?
            if (dbThread.getSessions().getMaster(sid) != UID) {
                Log.err.println(CL + "." + UID
                    + ".handleJANS(): JANS message send by non-master user!", 2);
                return;
            }
            if (dbThread.getParticipants().isLoggedIn(uid)) {

                if (answer == Const.NO) { // denied
                    int  master;

                    master = UID; // UID of sender of JANS-message
                    Log.out.println(CL + "." + UID + ".handleJANS(): master does not agree", 2);
                    Log.out.printSESSION_JOIN(dbThread.getUsers().getName(uid),
                        uid, dbThread.getUsers().getName(master), master, at, sid, 0, "NI",
                        "FAILED_DENIED", new Date());
                    ThreadOut send_to;
                    send_to = comThread.getThread(uid); // sent DENIED to client
                    if (send_to != null) {
                        send_to.putMessage(m);
                    } else {
                        Log.err.println(CL + "." + UID + ".handleJANS(): UID="
                            + uid + " not logged in", 2);
                    }
                    return;
                }
                if (dbThread.getSessions().getMaster(sid) == -1) {
                    //SID does not  exist!
                    Log.err.println(CL + "." + UID + ".handleJANS(): SID=" + sid
                        + " does not exist!", 2);
                    return;
                }
                if (dbThread.getApplications().inSession(sid, uid)) {
                    //client already in a session
                    Log.err.println(CL + "." + UID + ".handleJANS(): UID=" + uid
                        + " already in SID=" + sid, 2);
                    return;
                }
                if (at != dbThread.getSessions().getType(sid)) {
                    //wrong AT
                    Log.err.println(CL + "." + UID + ".handleJANS(): wrong AT!", 2);
                    return;
                }
                // Assume OK
                int AID; // the AID
                ThreadOut send_to; // thread to get message
                
                AID = assignAID();
                send_to = comThread.getThread(uid);
                // add application to db, but disabled
                dbThread.getApplications().addApplication(AID, sid, uid);
                Log.out.println(CL + "." + UID + ".handleJANS(): AID" + AID
                    + " added to SID=" + sid + " and disabled", 2);
                // send CommandMessage to the user, that is now able
                // to launch his application
                send_to.putMessage(new CommandMessage(at, "EMPTY", AID, sid));
            } else { // user not logged in!?
                Log.err.println(CL + "." + UID + ".handleJANS(): UID=" + uid
                    + " not logged in!", 2);
                return;
            }
        }
	}
	
	/**  Handles a <b>STARTED</b> message.<br>
	 * If AID matches the specification of the db, AID is marked enabled.
	 * Every client will be informed about that by a SUPD-message. This
	 * message also contains information about the type of application and
	 * the user.
     * If the user is the master of the session, a master update is sent as well.
	 * If AID is not available to the db, error message is sent.<br>
	 * Does nothing if error in message occurs.
	 */

	public void handleSTARTED(StartedMessage m)
	{
        Log.out.println(CL + "." + UID + ".handleSTARTED(" + m + ")", 2);

        int aid, // the AID
                sid; // the SID

		aid = m.getAID();
		sid = m.getSID();

		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleSTARTED(): user not logged!", 2);			
			return;
		}

		SupdMessage warning;
        String master;
        String user;
        int type_of_app,
                SID;

		synchronized (dbThread) {
			int owner = dbThread.getApplications().getUser(aid);
			if (owner != UID && owner != -1) { // AID of another user?
				Log.err.println(CL + "." + UID + ".handleSTARTED(): wrong UID!", 2);
				return;
			}
			if ((SID = dbThread.getApplications().getSession(aid)) != -1) { // AID exists?
				dbThread.getApplications().enableApp(aid);
				if (dbThread.getSessions().isEnabled(SID) == false){
					dbThread.getSessions().enableSession(SID);
				}
                comThread.getSessionTable().addApplication(SID, out, aid);
                Log.out.println(CL + "." + UID + ".handleSTARTED(): AID=" + aid
                    + " enabled", 2);
                // Send session update to correct session with name of the master
				user = dbThread.getUsers().getName(UID);
				type_of_app = dbThread.getSessions().getType(SID);
                master = user;
                // if the user who invoked a start of a new application is
                // the master of the session...
				if (dbThread.getSessions().getMaster(SID) == UID){
                    Log.out.println(CL + "." + UID + ".handleSTARTED(): AID=" + aid
                        + " is master", 2);

                    // ..send session creation message to all users ...
                    SupdMessage creation = new SupdMessage (23, SID, type_of_app,
                                                                UID, user);
                    // ...and the master update
                    SupdMessage join = new SupdMessage (25, SID, type_of_app,
                                                                UID, user);
                    // ... send messages
					sendToAll(creation);
                    sendToAll(join);
                    // Log session creation
					Log.out.printSESSION_START(user, UID, type_of_app, SID,
                        "OK", new Date());
                    Log.out.printSESSION_JOIN(user, UID, master, UID,
                        type_of_app, SID, aid, "NI", "OK", new Date());

				} else {
                    Log.out.println(CL + "." + UID + ".handleSTARTED(): AID=" + aid
                        + " is not master", 2);
                    // broadcast session update
                    sendToAll(new SupdMessage(Const.ADDUPDATE, SID, type_of_app,
                                                                UID, user));
					int master_uid = dbThread.getSessions().getMaster(SID);
					Log.out.printSESSION_JOIN(user, UID, dbThread.getUsers().getName(master_uid), master_uid,
                        type_of_app, SID, aid, "NI", "OK", new Date());
					
				}

			} else {
				// AID does not exist
				Log.err.println(CL + "." + UID + ".handleSTARTED(): AID=" + aid
                    + " does not exists!", 2);
				warning = new SupdMessage(Const.REMOVEUPDATE, sid, 0,
						UID, "");
				out.putMessage(warning);
			}
		}
	}

	/**
	 * Handles a <b>FINISH</b> message.<br>
	 * If aid matches the specification of the db, we know that there is an
	 * application registered. If the uid to the aid also matches, this
	 * application can be removed from the database.<br>
	 * If there are still applications registered in the session to which
	 * this AID belongs, there are two possibilities:<br>
	 * If the aid of the removed application does not belong to the master
	 * of the session, only this message is handled.<br>
	 * If the aid of the removed application belongs to the master, all other
	 * applications are also to be removed.<br>
	 * For an application that is to be removed, an update has to given,
	 * that this application now leaves its session.<br>
	 * If there is no application registered to one session sid, this session
	 * will be removed from the db. A session update has to be given, that this
	 * session now belongs to no master.<br>
	 * Does nothing if error in message occurs.
	 */
	public void handleFINISH(FinishMessage m)
	{
        Log.out.println(CL + "." + UID + ".handleFINISH(" + m + ")", 2);
		
        int aid; 			// the AID

		aid = m.getAID();
				
		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleFINISH(): user not logged!", 2);
			return;
		}

		synchronized (dbThread) {
            int foreign_uid =dbThread.getApplications().getUser(aid);	//UID of app to be finished
			if (foreign_uid != UID)
            {
				if (foreign_uid == -1) {
					//AID does not exist!
					Log.err.println(CL + "." + UID + ".handleFINISH(): AID=" + aid
                        + " does not exist!", 2);
				} else {
					//no correct UID
					Log.err.println(CL + "." + UID + ".handleFINISH(): wrong UID!", 2);
				}
				//do nothing
				return;
			}

            finish(aid);

		}
		dbThread.getApplications().list();
		dbThread.getSessions().list();
	}
	
	/**
	 * Handles an <b>EVENT</b> message.<br>
	 * Control messages are sent to all other clients, all others are
	 * added to the outgoing queue of the ComThread.
	 */
	public void handleEVENT(EventMessage m)
	{		
		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleEVENT(): user not logged!", 2);
			return;
		}		
						
		// If control message send to all
		if (m.getAID() == -7) {
			sendControl(m);
		} else {
			comThread.putMessage(m);
		}
	}

	/**
	 * Handles a <b>RJOIN</b> message.<br>
	 * If the current user is master of the session with SID in the message
	 * the remote UID is retrieved. If this user is a logged in, it has
	 * to be tested, whether he is already in a session.<br>
	 * If he is not, the RJOIN message is wrapped into a RASK-message
	 * and forwarded to the specified remoteUID.<br>
	 * If the current user is not master or the SID is not available, nothing is done.<br>
	 * If the remote user is already in the session, or is not logged in,
	 * nothing is done either.
	 */
	public void handleRJOIN(RjoinMessage m)
	{
        Log.out.println(CL + "." + UID + ".handleRJOIN(" + m + ")", 2);

        int at; // AT of to be started application
        int sid; 	// SID of session
        int remote_uid; 	// UID of user who posted request

		at = m.getAT();
		sid = m.getSID();
		remote_uid = m.getRemoteUID();
				
		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleRJOIN(): user not logged!", 2);			
			return;
		}		        
        
        synchronized (dbThread) {

            // SID does not  exist?
            if (dbThread.getSessions().getMaster(sid) == -1) {
                Log.err.println(CL + "." + UID + ".handleRJOIN(): SID=" + sid
                    + " does not exist!", 2);
                return;
            }
            // current user is master of session with SID  ?
            if (dbThread.getSessions().getMaster(sid) == UID) {	

                // remote user is  logged in?
                if (dbThread.getParticipants().isLoggedIn(remote_uid)) {

                    if (dbThread.getApplications().inSession(sid, remote_uid)) {
                        //remote client already in a session, do nothing
                        Log.out.println(CL + "." + UID + ".handleRJOIN(): rUID="
                            + remote_uid + " already in SID=" + sid, 2);
                    } else {
                        if (at == dbThread.getSessions().getType(sid)) {
                            // create a RASK-message and send to remoteUID
                            RaskMessage r;
                            r = new RaskMessage(at, sid, UID);
                            comThread.getThread(remote_uid).putMessage(r);
                            dbThread.getSessions().invite(sid, remote_uid);

                        } else {
                            /** error */
                            Log.err.println(CL + "." + UID + ".handleRJOIN(): wrong AT!",
                                2);
                        }
                    }
                } else {
                    /** error */
                    Log.err.println(CL + "." + UID + ".handleRJOIN(): rUID=" + remote_uid
                        + " not logged in!", 2);

                }
            } else {
                /** error */
                Log.err.println(CL + "." + UID
                    + ".handleRJOIN(): RJOIN message send by non-master user!", 2);

            }
        }		
	}

	/**
	 * Handles a <b>RANS</b> message.<br>
	 * The local UID (the master of the session with SID in the message, who sent
	 * the RASK) is retrieved. If this user is logged in and master, and the remote
	 * UID is the current user, it has to be tested whether the answer is DENIED,
     * in which case it is passed on to the master. Otherwise, if the current user
     * is not yet in the session, an application is added and a COMMAND-message
     * is sent to the current user.<br>
	 * If the SID is not available or any check fails, nothing is done.
	 */
	public void handleRANS(RansMessage m)
	{
        Log.out.println(CL + "." + UID + ".handleRANS(" + m + ")", 2);

        int at; // AT of to be started application
        int sid; 	// SID of session
        int answer; // DENIED or OK
        int remote_uid,	// UID of user who posted request
                local_uid;	//UID of master, that sends the answer

		at = m.getAT();
		sid = m.getSID();
		answer = m.getAnswer();
		remote_uid = m.getRemoteUID();
		local_uid = m.getLocalUID();
				
		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleRANS(): user not logged!", 2);			
			return;
		}		        
        
        synchronized (dbThread) {

            // SID does not exist?
            if (dbThread.getSessions().getMaster(sid) == -1) {
                Log.err.println(CL + "." + UID + ".handleRANS(): SID=" + sid
                    + " does not exist!", 2);
                return;
            }

            // local user is logged in?
            if (!dbThread.getParticipants().isLoggedIn(local_uid)) {
                Log.err.println(CL + "." + UID + ".handleRANS(): UID=" + local_uid
                    + " not logged in!", 2);
                return;
            }
            // local user is master of session with SID?
            if (!(dbThread.getSessions().getMaster(sid) == local_uid)) {
                Log.err.println(CL + "." + UID
                    + ".handleRANS(): RANS message send by non-master user!", 2);
                return;
            }
            if (remote_uid != UID) {
                Log.err.println(CL + "." + UID + ".handleRANS(): rUID!=UID", 2);
                return;
            }
            // current user was invited by the master (RJOIN)?
            if (!dbThread.getSessions().takeInvitation(sid, UID)) {
                Log.err.println(CL + "." + UID + ".handleRANS(): UID=" + UID
                    + " not invited to SID=" + sid, 2);
                return;
            }

            if (answer == Const.NO) { // denied
                Log.out.println(CL + "." + UID
                    + ".handleRANS(): user does not agree for joining session", 2);
                Log.out.printSESSION_JOIN(dbThread.getUsers().getName(remote_uid),
                    remote_uid, dbThread.getUsers().getName(local_uid),
                    local_uid, at, sid, 0,
                    "NI", "FAILED_REMOTEDENIED", new Date());
                ThreadOut send_to; // thread to get message
                send_to = comThread.getThread(local_uid);
                // send DENIED to master (user that send the RJOIN-message)
                if (send_to != null) {
                    send_to.putMessage(m);
                } else {
                    Log.err.println(CL + "." + UID + ".handleRANS(): UID=" + local_uid
                        + " not logged in!", 2);
                }
                return;
            }
            if (dbThread.getApplications().inSession(sid, UID)) {
                //remote client already in a session, do nothing
                Log.err.println(CL + "." + UID + ".handleRANS(): UID=" + UID
                    + " already in SID=" + sid, 2);
                return;
            }
            if (at != dbThread.getSessions().getType(sid)) {
                //wrong AT
                Log.err.println(CL + "." + UID + ".handleRANS(): wrong AT!", 2);
                return;
            }
            // Assume OK

            int AID;  // the AID

            AID = assignAID();
            // add application to db, but disabled
            dbThread.getApplications().addApplication(AID, sid, UID);
            Log.out.println(CL + "." + UID + ".handleRANS(): AID=" + AID
                + " added to SID=" + sid, 2);
            // send CommandMessage to the user, that is now able
            // to launch his application
            CommandMessage com = new CommandMessage(at, "EMPTY", AID, sid);
            out.putMessage(com);
        }
	}

	/**
	 * Handles a <b>MASTER</b>-message by forwarding the message to the master of the session.<br>
	 * If the current client is master already, or the SID does not exist,
	 * or the current user is not in this session, the message is not forwarded.
	 */
	public void handleMASTER(MasterMessage m)
	{
        Log.out.println(CL + "." + UID + ".handleMASTER(" + m + ")", 2);

        int sid; 	// SID of session
        int master; 	// master UID of session

		sid = m.getSID();
				
		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleMASTER(): user not logged!", 2);			
			return;
		}		        
        
        synchronized (dbThread) {
            // SID  exist?
            if (dbThread.getSessions().getMaster(sid) != -1) {
                master = dbThread.getSessions().getMaster(sid);

                if (master == UID) {
                    // current user already master of session with SID
                    Log.err.println(CL + "." + UID
                        + ".handleMASTER(): already master of SID=" + sid + "!", 2);
                    return;
                }
                // user is in session?
                if (!dbThread.getApplications().inSession(sid, UID)) {
                    // current user not in session with SID
                    Log.err.println(CL + "." + UID
                        + ".handleMASTER(): not in SID=" + sid + "!", 2);
                    return;
                }

                // send mask-message to the master				
                comThread.getThread(master).putMessage(new MaskMessage(sid, UID));

            } else {
                Log.err.println(CL + "." + UID + ".handleMASTER(): SID=" + sid
                    + " does not exist!", 2);
            }
        }
	}
	/**
	 * Handles a <b>MANS</b>-message sent by the master of the session.<br>
	 * If the master denied the change, the answer is passed on to the requesting user.
	 * Otherwise the requesting user becomes master and everyone is informed.<br>
	 * Does nothing if error in message occurs.
	 */
	public void handleMANS(MansMessage m)
	{
        Log.out.println(CL + "." + UID + ".handleMANS(" + m + ")", 2);

        int sid; 	// sid of session
        int uid; 	// UID of the user
        int answer; // the answer

		answer = m.getAnswer();
		sid = m.getSID();
		uid = m.getUID();

		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleMANS(): user not logged!", 2);
			return;
		}		        
        
        synchronized (dbThread) {
            //  SID available?
            if (dbThread.getSessions().getMaster(sid) != -1) {

                // user to be chosen exists?
                if (!dbThread.getParticipants().isLoggedIn(uid)) {
                    Log.err.println(CL + "." + UID + ".handleMANS(): UID=" + uid
                        + " not logged in!", 2);
                    return;
                }
                // user to be chosen is in session?
                if (!dbThread.getApplications().inSession(sid, uid)) {
                    Log.err.println(CL + "." + UID + ".handleMANS(): UID=" + uid
                        + " not in SID=" + sid, 2);
                    return;
                }
                int master = dbThread.getSessions().getMaster(sid);
                if (master != UID) { // current user no  master of session with SID
                    Log.err.println(CL + "." + UID
                        + ".handleMANS(): message send by non-master !", 2);
                    return;
                }
                if (master == uid) {
                    Log.err.println(CL + "." + UID + ".handleMANS(): UID=" + uid
                        + " already master of SID="+sid, 2);
                    return;
                }
                if (!dbThread.getParticipants().isLoggedIn(uid)) {
                    Log.err.println(CL + "." + UID + ".handleMANS(): UID=" + uid
                        + " not logged in!", 2);
                    return;
                }

                if (answer == Const.NO) { // denied
                    Log.out.println(CL + "." + UID
                        + ".handleMANS(): master does not agree for change of master", 2);
                    ThreadOut send_to;
                    send_to = comThread.getThread(uid); // sent DENIED to client
                    if (send_to != null) {
                        send_to.putMessage(m);
                    } else {
                        Log.out.println(CL + "." + UID + ".handleMANS(): UID=" + uid
                            + " not logged in!", 2);
                    }

                    return;
                }

                // else
                // update master
                dbThread.getSessions().changeMaster(sid, uid);

                // take attributes for supd-message
                String user = dbThread.getUsers().getName(uid);
                int type = dbThread.getSessions().getType(sid);
                // broadcast update
                sendToAll(new SupdMessage(Const.MASTERUPDATE, sid, type, uid, user));

            } else {// SID does not exist
                Log.err.println(CL + "." + UID + ".handleMANS(): SID=" + sid
                    + " does not exist!", 2);
            }
        }
	}
	
	/**
	 * Handles a <b>LOGIN</b> message.<br>
	 * Checks whether the client is already logged in, the license has expired,
	 * the licensed number of users is reached or a user with this name is
	 * already present.
	 * If these tests were ok, the user is added to the db and
	 * entered as a participant, where the host and the ip
	 * of the connection are captured. The thread of the current client is
	 * added to the comThread. Now information about all current users
	 * is given to the client.<br>
	 * An update is given to all other participants, that a new user
	 * entered.<br>
	 * Also information about all current session is given to the user.<br>
	 * If server password is specified, and user used wrong password,
	 * then user does not get logged in.
	 * If client is already logged in, nothing is done.
	 */
	public void handleLOGIN(LoginMessage m)
	{
        Log.out.println(CL + "." + UID + ".handleLOGIN(" + m + ")", 2);

        // Take Values From Message
        String username, 	// username
                password;	// password
        String host_name; // host name in readable format or IP address
        String time;// time when connection was set up
        String host_info; // user info: host and time

		long t = System.currentTimeMillis();
		username = m.getUsername();
		password = m.getPasswd();
		host_name = n.getHost();
		time = new Date(t).toString();
		host_info = host_name + " " + time;

        // already logged in ?
        if (logged_in == true) {
            Log.err.println(CL + "." + UID
                + ".handleLOGIN(): user already logged!", 2);
        return;
        }

        // is the license already expired?!
        if (LicenseManager.getInstance().getLicenseType() == 4
            && (new GregorianCalendar().after(LicenseManager.getInstance().getExpirationDate()))) {
            Log.out.println(CL + "." + UID + ".handleLOGIN(): license expired!", 2);
            LogaccMessage loe = new LogaccMessage(username, 0, "LICENSE_EXPIRED");
            out.putMessage(loe);
            UID = 0;
            Log.out.printUSER_LOGIN(username, UID, "NONE", host_name, n.getIP(),
                "FAILED_LICENSE_EXPIRED", new Date());
            return;
        }

        synchronized (dbThread) {  // several users could login at the same time.
            // Check whether allowed number of user is exceeded!
            if ((LicenseManager.getInstance().getLicenseType() == 2)
                ||
                (LicenseManager.getInstance().getLicenseType() == 4)) {
                // check restriction
                if (LicenseManager.getInstance().getAllowedUsers() <= dbThread.getUsers().getUsersNumber()) {
                    // restriction bypassed
                    Log.out.println(CL + "." + UID + ".handleLOGIN(): license limit exceeded!", 2);

                    LogaccMessage nue = new LogaccMessage(username, 0, "LIMIT_EXCEEDED");
                    out.putMessage(nue);
                    UID = 0;

                    Log.out.printUSER_LOGIN(username, UID, "NONE", host_name, n.getIP(), "FAILED_LIMIT_EXCEEDED", new Date());
                    return;
                }
            }

            // Check whether user is already logged in
            if (dbThread.getUsers().getUID(username) != -1) {
                // user already logged in
                Log.out.println(CL + "." + UID + ".handleLOGIN(): user already logged!", 2);
                // send error
                LogaccMessage up = new LogaccMessage(username, 0, "USER_PRESENT");
                out.putMessage(up);
                UID = 0;

                Log.out.printUSER_LOGIN(username, UID, "NONE", host_name, n.getIP(),"FAILED_PRESENT", new Date());
                return;
            }



            // has user entered a valid server password?

            if (dbThread.getUsers().passwdUsed()) {
                if (!dbThread.getUsers().checkPasswd(username, password)) {
                    Log.out.println(CL + ".handleLOGIN(): user " + username + " tried to log in with invalid password", 2);
                    LogaccMessage nup = new LogaccMessage(username, 0, "INVALID_PASSWORD");
                    out.putMessage(nup);
                    UID = 0;

                    Log.out.printUSER_LOGIN(username, UID, "NONE", host_name, n.getIP(), "FAILED_PASSWORD", new Date());
                    return;
                }
            }

            // Construct new user, UID is automatically constructed
            dbThread.getUsers().addUser(username, " ", " ");
            UID = dbThread.getUsers().getUID(username);

            logged_in = true;
            //to communicate with client
            comThread.addThread(out, UID);
            LogaccMessage log = new LogaccMessage(username, UID,
            dbThread.getUsers().getPriv(UID));
            out.putMessage(log);

            Log.out.println(CL + "." + UID + ".handleLOGIN(): user logged in with UID=" + UID, 2);

            Log.out.printUSER_LOGIN(username, UID, dbThread.getUsers().getStatus(username),
                host_name, n.getIP(), "OK", new Date());

            //Build new participant
            dbThread.getParticipants().addParticipant(UID,
                    host_info,
                    n.getIP());

            Applications apps;
            DbSessions sess;
            Vector users;
            int i, super_UID = 0;

            SupdMessage m1;
            apps = dbThread.getApplications();
            sess = dbThread.getSessions();
            users = dbThread.getParticipants().getUsers();

            // Send information about all participants to the current user.
            // Send also LOGIN message to the timeout thread
            // so it starts checking the current user.
            timeout.newUser(UID, this);
            int len = users.size();
            int user;
            /*	Build and send message of type SUPD User
             * as like as all other session updates
             * the UID of the supd message is set to
             * refer to the user on which this message has
             * some information.
             * In this case: Any login or logout message
             * prompts updates to all other users. The field
             * information is of type string and has
             * following structure:
             * [username]#[host]#[IP]#[status]#[fullname]#[e-mail]
             */
            String info = "";

            for (i = 0; i < len; i++) {
                user = ((Integer) users.elementAt(i)).intValue();
                String u = dbThread.getUsers().getName(user);
                String s = dbThread.getUsers().getStatus(u);
                String f = dbThread.getUsers().getFullName(u);
                String e = dbThread.getUsers().getEMail(u);

                // prevent null
                if (s == null) {
                    s = "";
                }
                if (f == null) {
                    f = "";
                }
                if (e == null) {
                    e = "";
                }
                info = dbThread.getUsers().getName(user)															/* [username]    */+ "#"
                        + dbThread.getParticipants().getHost(user)							/* [host]        */+ "#"
                        + dbThread.getParticipants().getIP(user)							/* [IP]          */+ "#"
                        + s														/* [status]      */+ "#"
                        + f														/* [fullname]    */+ "#"
                        + e;														/* [e-mail]      */

                if (user != UID) {
                    m1 = new SupdMessage(Const.LOGINUPDATE, 0, 0,
                            user, info);
                    out.putMessage(m1);
                }
            }

            // Send information about current user to others.

            user = UID;
            String u = dbThread.getUsers().getName(user);
            String s = dbThread.getUsers().getStatus(u);
            String f = dbThread.getUsers().getFullName(u);
            String e = dbThread.getUsers().getEMail(u);

            // prevent null
            if (s == null) {
                s = "";
            }
            if (f == null) {
                f = "";
            }
            if (e == null) {
                e = "";
            }
            info = dbThread.getUsers().getName(user)															/* [username]    */+ "#"
                    + dbThread.getParticipants().getHost(user)							/* [host]        */+ "#"
                    + dbThread.getParticipants().getIP(user)							/* [IP]          */+ "#"
                    + s														/* [status]      */+ "#"
                    + f														/* [fullname]    */+ "#"
                    + e;														/* [e-mail]      */

            m1 = new SupdMessage(Const.LOGINUPDATE, 0, 0, user, info);
            sendToAll(m1);

            // send information of type app_launch, if currently an application
            // is running.

            len = apps.getSize();
            for (i = 0; i < len; i++) {
                if (apps.isEnabledIndex(i)) {
                    int s_uid, s_sid, s_at;
                    String s_name;

                    s_sid = apps.getSID(i);
                    s_uid = apps.getUID(i);
                    s_at = sess.getType(s_sid);
                    s_name = dbThread.getUsers().getName(s_uid);
                    m1 = new SupdMessage(Const.ADDUPDATE, s_sid, s_at, s_uid, s_name);
                    out.putMessage(m1);
                }
            }

            // Send information about the master of each enabled session.
            len = sess.getSize();
            for (i = 0; i < len; i++) {
                if ((super_UID = sess.getMasterUID(i)) != 0) {
                    if (sess.isEnabledIndex(i)) {
                        int s_uid, s_sid, s_at;
                        String s_name;

                        s_sid = sess.getSID(i);
                        s_at = sess.getAT(i);
                        s_uid = super_UID;
                        s_name = dbThread.getUsers().getName(s_uid);
                        m1 = new SupdMessage(Const.MASTERUPDATE, s_sid, s_at, s_uid, s_name);
                        out.putMessage(m1);
                    }
                }
            }
        }
        dbThread.getParticipants().list(); // list all Participants
	}

	/**
	 * Handles a LOGOUT-message by by removing all apps of this user
	 * from the db. Sessions are also removed when all users leave
	 * them. Informs everyone about the departure of the user, all
	 * sessions he leaves, and all sessions closed.
	 * Also the user is removed from the participants list.
	 */
	protected void handleLOGOUT(LogoutMessage l)
	{
        Log.out.println(CL + "." + UID + ".handleLOGOUT(" + l + ")", 2);

        int uid; // UID of user from the message

		//extract values
		uid = l.getUID();
				
		// correct user?
		if (logged_in == false) {
			Log.err.println(CL + "." + UID
                + ".handleLOGOUT(): user not logged!", 2);
			return;
		}
        if (uid != UID) {
            Log.err.println("ServerProtocol.handleLOGOUT(): wrong UID!", 2);
        }
		synchronized (dbThread) {
            // handle logout
            logout(Const.OK);
        }
        dbThread.getParticipants().list(); // list all Participants
	}
	
	/**
	 * Handles a <b>PING</b> message.<br>
	 * Tells the Timeout object, which is responsible for timing out the
	 * connection, that the user responded.
	 */
	public void handlePING(PingMessage p)
	{        
        timeout.userResponded(UID);
	}	

	/**
	 * Handles a <strong>GROUP_EVENT</strong> message. The event is sent
	 * on to each user of the user list individually as an EVENT message.
	 * Control messages keep their AID; otherwise the AID of each recipient's
	 * application in the session of the given AID is used.
	 */

	public void handleGROUP_EVENT(GroupEventMessage g)
	{
        byte[] event_data; // the event data
        int aid; // application AID
        int[] userlist; // all users in this group

		if (logged_in == false) {
			Log.err.println(CL + "." + UID + ".handleGROUP_EVENT(): user not logged!", 2);
			return;
		}

        //extract values from GroupEventMessage
        event_data = g.getData();
        aid = g.getAID();
        userlist = g.getUserList();

        if (aid == Const.CRLAID) {
            int update_aid; 	// indexes the queue AID

            for (int i = 0; i < userlist.length; i++) {
                int uid; 	// users uid
                uid = userlist[i];
                update_aid = aid;
                ThreadOut out_temp = comThread.getThread(uid);
                EventMessage o = new EventMessage(update_aid, event_data);
                if (out_temp != null) {
                    out_temp.putMessage(o);
                }
            }

        } else {// handle event message depending on AID and Userlist
            int sid_temp = dbThread.getApplications().getSession(aid);

            for (int i = 0; i < userlist.length; i++) {
                int uid; 	// users uid
                uid = userlist[i];
                int update_aid = dbThread.getApplications().getAID(sid_temp, uid);
                ThreadOut out_temp = comThread.getThread(uid);
                EventMessage o = new EventMessage(update_aid,event_data);
                if (out_temp != null) {
                    out_temp.putMessage(o);
                }
            }
        }

	}
	
	public void handleRESET(ResetMessage r)
	{
		int remote_sid, sid;
		
		//Extract session ID
		remote_sid = r.getSID();
		
		Log.out.println("ServerProtocol: handleRESET message received with SID " + remote_sid, 2);
		
		synchronized(dbThread)
		{
			// Got a RESET message, but was there an application started at all?
			if(dbThread.getApplications().inSession(remote_sid,UID))
			{
				// Got application ID
				sid = dbThread.getApplications().getAID(remote_sid,UID);
				
				// App enabled? Then something must be going wrong...
				if(dbThread.getApplications().isEnabled(sid))
				{
					Log.err.println(CL + "." + UID + ".handleRESET(): application " + sid + " already enabled", 2);
					return;
				}
				
				finish(sid);
			} // End inSession
			else
			{
				Log.err.println(CL + "." + UID + ".handleRESET(): user did not launch application", 2);
			} //End else
		} //End synchronized
	} // end handleRESET
	
	/**
	 * Finishes an application with the given application id. Removes the
	 * application from the database.
	 * @param aid The application ID.
	 */
	public void finish(int aid)
	{
		int sid, uid, lastaid;
		boolean last_aid_in_session;
		
		sid = dbThread.getApplications().getSession(aid);
		uid = dbThread.getApplications().getUser(aid);
		dbThread.getSessions().getMaster(sid);
        boolean sess_enabled = dbThread.getSessions().isEnabled(sid);
        boolean app_enabled = dbThread.getApplications().isEnabled(aid);

        // remove the finishing application
        // true if it was the last application of this session
        last_aid_in_session = dbThread.getApplications().removeApplication(aid);
        //get master_uid again (could have got deleted)
        int master;
        master = dbThread.getSessions().getMaster(sid);
        int type_of_app;
        type_of_app = dbThread.getSessions().getType(sid);

        // not last application and not the one of the current master
        if (!last_aid_in_session && (master != uid)) {
            Log.out.println("ServerProtocol.finish(): Application " + aid
                + " deleted", 2);
            //this update case also occurs when an user leaves a session where
            // he has no application currently enabled
            if (app_enabled) {
                // Wasn't the last application in that session.
                if (app_enabled) {

                    // output
                    Log.out.printSESSION_LEAVE(dbThread.getUsers().getName(UID), UID,
                        dbThread.getUsers().getName(master), master, type_of_app,
                        sid, aid, "NI", "OK", new Date());

                }

                comThread.getSessionTable().removeApplication(aid);

                // generate supd message, to all concerneds
                // not last application

                SupdMessage m;
                m = new SupdMessage(Const.REMOVEUPDATE, sid, type_of_app, UID, "");
                sendToAll(m);

            }
        } else {
            //last application in this session or the master's application
            // get applications of this session
            // delete all apps off session
            // deletion of users concerned
            if (!last_aid_in_session) { // any additional applications? (if master left, not all)
                int suid_forlog;
                Enumeration concerneds;

                concerneds = dbThread.getApplications().getApplicationsFromSession(sid);

                while (concerneds.hasMoreElements()) {
                    lastaid = ((Integer) concerneds.nextElement()).intValue();
                    if (dbThread.getApplications().isEnabled(lastaid)) {
                        suid_forlog = dbThread.getApplications().getUser(lastaid);

                        Log.out.printSESSION_LEAVE(dbThread.getUsers().getName(suid_forlog),
                            suid_forlog, dbThread.getUsers().getName(master), master,
                            type_of_app, sid, lastaid, "NI", "OK", new Date());
                    }
                }
            }

            if (app_enabled) {
                Log.out.printSESSION_LEAVE(dbThread.getUsers().getName(UID), UID,
                    dbThread.getUsers().getName(master), master, type_of_app, sid,
                    aid, "NI", "OK", new Date());
            }

            Log.out.println("ServerProtocol.finish(): Session " + sid
                + " closed", 2);
            // finally delete the finished session
            dbThread.getApplications().removeFromSession(sid);
            dbThread.getSessions().removeSession(sid);
            comThread.getSessionTable().removeSession(sid);
            // generate supd message, to all concerneds

            if (sess_enabled) {
                SupdMessage m;
                m = new SupdMessage(Const.REMOVEUPDATE, sid, type_of_app, 0, "");
                Log.out.printSESSION_TERM(dbThread.getUsers().getName(UID), UID,
                    type_of_app, sid, "OK", new Date());
                sendToAll(m);
            } else {
                return;
            }
        }
	}
	
	public void logout(int reason)
	{
		Vector allapps;
		
		// determine applications of uid and delete them
		allapps = dbThread.getApplications().getApplications(UID);

		// stop sending messages to this user
		comThread.removeThread(UID);

		// delete the Applications
		for (int i = 0; i < allapps.size(); i++) {
			//remove the generated apps too
			// and finishes the sessions and destroy them
			finish(((Integer) allapps.elementAt(i)).intValue());
		}

		timeout.userRemoved(UID);
		dbThread.getParticipants().deleteParticipant(UID);
		logged_in = false;
		String user = dbThread.getUsers().getName(UID);

		//Control message is based on the UID
		SupdMessage dlt = new SupdMessage(Const.LOGOUTUPDATE, 0, 0, UID, user);

		sendToAll(dlt);

		// send reason to log
		switch (reason) {
			case Const.CONNBROKEN:
                Log.out.printUSER_LOGOUT(dbThread.getUsers().getName(UID), UID,
                    "CONNECTION_BROKEN", new Date());
                break;

			case Const.OK:
                Log.out.printUSER_LOGOUT(dbThread.getUsers().getName(UID), UID,
                    "OK", new Date());
                break;

			case Const.TIMEOUT:
                Log.out.printUSER_LOGOUT(dbThread.getUsers().getName(UID), UID,
                    "TIMEOUT", new Date());
                break;
		}

		dbThread.getUsers().removeUser(UID);
	}



	/* useful functions */
	
	/**
	* Sends the given message to every current client connection.<br>
	*/
	private void sendToAll(Message m)
	{
		ThreadOut temp;
		
		Enumeration threads = comThread.getAllThreads();
		while(threads.hasMoreElements())
		{
			temp = (ThreadOut) threads.nextElement();
			temp.putMessage(m);
		}
	}
	/**
	* Sends the given message to every current client connection except the one
	* belonging to this object.<br>
	*/
	private void sendControl(Message m)
	{
		ThreadOut temp;
		
		Enumeration threads = comThread.getAllThreads();
		while(threads.hasMoreElements())
		{
			temp = (ThreadOut) threads.nextElement();
			// Only update other users
			if(temp != out)
			{
				Log.out.println("ServerProtocol.sendControl(): sending update", 2);
				temp.putMessage(m);
			}
		}
	}
	
	public void stop()
	{
		/* Nothing to clean up. */
	}
		
	/* Set initial application and session IDs */
	private static int AIDno = 1;
	private static int SIDno = 1;

	/**
	 * Returns a new unique application ID (for new applications).<br>
	 */
	private static synchronized int assignAID(){
		return AIDno++;	
	}
	/**
	 * Returns a new unique session ID (for new sessions).<br>
	 */
	 private static synchronized int assignSID(){
		return SIDno++;	
	}
	
} // End ServerProtocol
