/*
 * Handles every message type arriving on one client connection of the server, keeping that user's
 * identity and login state while reading and changing the tables shared by all connections in
 * dbThread. Replies go to this connection's own queue, and messages for other users go through
 * comThread, which maps UIDs to their outgoing queues. Each handler except PING returns at once
 * unless a LOGIN succeeded first, and the checks and changes to shared data are done while holding
 * the dbThread lock. A session starts with JOIN, is entered through JANS or RANS, becomes live on
 * STARTED, and ends with FINISH, RESET or logout through finish.
 */
package mellatix.tango.protocols;

import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppSetMessage;
import mellatix.tango.messages.AppSetUpdateMessage;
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
 * Handles messages reaching Server
 */
public class ServerProtocol extends Protocol {

	private static final String CL = "ServerProtocol";

	/**
	 * Outgoing queue of this connection. Replies to the sender are put here, comThread registers
	 * it under UID at login, and sendControl skips it.
	 */
	protected ThreadOut out;
	/**
	 * Shared router: it maps logged-in UIDs to their ThreadOut queues, holds the session table and
	 * takes EVENT messages for delivery.
	 */
	protected ComThread comThread;
	/**
	 * Shared store of users, participants, sessions, applications and application sets. Handlers
	 * lock this object so that a check and the change that follows it are not interleaved with
	 * another connection doing the same.
	 */
	protected DbThread dbThread;
	/**
	 * Tracks liveness per UID: the user is registered at login, refreshed by PING and dropped at
	 * logout.
	 */
	protected Timeout timeout;

	/**
	 * UID of this connection's user. It is 0 until a login succeeds and is set back to 0 whenever
	 * a login attempt is refused.
	 */
	protected int UID;

	/**
	 * Gate checked by every handler except PING. It is set only after login succeeds and is
	 * cleared by logout.
	 */
	protected boolean logged_in;

	/**
	 * @params: out, comThread, dbThread, timeout
	 */
	public ServerProtocol(ThreadOut out, ComThread comThread, DbThread dbThread, Timeout timeout) {
		this.out = out;
		this.comThread = comThread;
		this.dbThread = dbThread;
		this.timeout = timeout;
		// Starts not logged in with UID 0, and handleLOGIN assigns the real value.
		UID = 0;
		logged_in = false;
	}

	/**
	 * Handles JOIN user message. If the sid is 0, JOIN message assigns a new SID
	 * and adds an application. Otherwise sends JASK message to master of the session.
	 * @params: msg
	 */
	public void handleJOIN(JoinMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleJOIN(" + msg + ")", 2);

		int sid, at;
		sid = msg.getSID();
		at = msg.getAT();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleJOIN(): user not logged!", 2);
			return;
		}

		// The lock covers both the membership check and the inserts, so two connections cannot
		// both pass the check and then both insert.
		synchronized (dbThread) {

			// A user who already holds an application in the requested session is refused.
			if (!dbThread.getApplications().inSession(sid, UID)) {
				// SID 0 asks for a new session, and the caller becomes its master. On a fresh
				// server the first such JOIN gets SID 1, and AID 1 if no AID was handed out yet,
				// because both counters start at 1.
				if (sid == 0) {
					int aid;
					int csid = assignSID();
					// The session is registered in the database with UID as master, and then in
					// comThread's session table.
					dbThread.getSessions().addSession(csid, at, UID);
					comThread.getSessionTable().addSession(csid);
					Log.out.println("ServerProtocol." + UID + ".handleJOIN(): new SID=" + csid + ", type=" + dbThread.getSessions().getType(csid), 2);
					aid = assignAID();
					// The application starts disabled, and handleSTARTED enables it once the
					// client reports that it launched.
					dbThread.getApplications().addApplication(aid, csid, UID);
					Log.out.println("ServerProtocol." + UID + ".handleJOIN(): added AID=" + aid + " to SID=" + csid + " and disabled", 2);

					// Tells the client to launch an application of type at bound to aid and csid,
					// with the literal EMPTY as the command argument.
					CommandMessage ms = new CommandMessage(at, "EMPTY", aid, csid);
					out.putMessage(ms);

				}
				else {
					// getMaster returns -1 for an unknown SID, and that value serves as the
					// existence test here and in later handlers.
					int masterUID = dbThread.getSessions().getMaster(sid);
					if (masterUID == -1) {
						Log.err.println("ServerProtocol." + UID + ".handleJOIN(): SID=" + sid + " does not exist!", 2);
						return;
					}

					// This local out hides the field. The JASK goes to the master's queue and
					// carries the requester's UID, so the master's JANS can name the user to
					// admit.
					ThreadOut out = comThread.getThread(masterUID);
					out.putMessage(new JaskMessage(at, sid, UID));
				}
			}
			else
				Log.err.println("ServerProtocol." + UID + ".handleJOIN(): user already in session!", 2);
		}

		// DEBUG
		dbThread.getApplications().list();
		// These debug dumps run after the lock is released, so they may show changes made by other
		// connections in the meantime.
		dbThread.getSessions().list();
		//

	}

	/**
	 * Master agrees or not to let a user join a session.
	 * @param msg: JANS message
	 */
	public void handleJANS(JansMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleJANS(" + msg + ")", 2);

		int	at, sid, uid, answer;
		at = msg.getAT();
		sid = msg.getSID();
		uid = msg.getUID();
		answer = msg.getAnswer();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleJANS(): user not logged!", 2);
			return;
		}

		synchronized (dbThread) {

			// uid is the requester named in the JASK, and a requester who has logged out since
			// then is dropped first.
			if (!dbThread.getParticipants().isLoggedIn(uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): UID=" + uid + " not logged in!", 2);
				return;
			}

			// Only the current master of sid may answer.
			if (dbThread.getSessions().getMaster(sid) != UID) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): JANS message send by non-master user!", 2);
				return;
			}

			// A refusal is logged with aid 0 for no application, and the JANS itself is forwarded
			// unchanged to the requester so its client learns the outcome.
			if (answer == Const.NO) {			// master does not agree
				Log.out.println("ServerProtocol." + UID + ".handleJANS(): master does not agree", 2);
				Log.out.printSESSION_JOIN(dbThread.getUsers().getName(uid),
										uid,
										dbThread.getUsers().getName(UID),
										UID,
										at, // --- type
										sid, // --- sid
										0, // --- aid
										"NI",
										"FAILED_DENIED",
										new Date());
				ThreadOut out = comThread.getThread(uid);
				if (out != null)
					out.putMessage(msg);
				else
					Log.err.println("ServerProtocol." + UID + ".handleJANS(): UID=" + uid + " not logged in", 2);
				return;
			}

			if (dbThread.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): SID=" + sid + " does not exist!", 2);
				return;
			}

			// These checks repeat conditions that may have changed between the JOIN and this
			// answer: the requester may have joined by another path, or the type in the message
			// may differ from the session's stored type.
			if (dbThread.getApplications().inSession(sid, uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): UID=" + uid + " already in SID=" + sid, 2);
				return;
			}

			if (at != dbThread.getSessions().getType(sid)) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): wrong AT!", 2);
				return;
			}

			int aid = assignAID();
			// The CommandMessage goes to the requester's queue, not to the master who sent the
			// JANS.
			ThreadOut out = comThread.getThread(uid);
			dbThread.getApplications().addApplication(aid, sid, uid);
			Log.out.println("ServerProtocol." + UID + ".handleJANS(): AID" + aid + " added to SID=" + sid + " and disabled", 2);

			CommandMessage ms = new CommandMessage(at, "EMPTY", aid, sid);
			out.putMessage(ms);
		}
	}

	/**
	 * Enables application and sends update to all logged-in users.
	 * @param msg: STARTED message
	 */
	public void handleSTARTED(StartedMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleSTARTED(" + msg + ")", 2);

		int aid, sid;
		aid = msg.getAID();
		sid = msg.getSID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleSTARTED(): user not logged!", 2);
			return;
		}

		synchronized (dbThread) {
			// getUser returns -1 for an unknown aid. That case passes this check and is handled by
			// the getSession test below, while an aid owned by another user is refused here.
			int uid = dbThread.getApplications().getUser(aid);
			if (uid != UID && uid != -1) {
				Log.err.println("ServerProtocol." + UID + ".handleSTARTED(): wrong UID!", 2);
				return;
			}

			int checkedSID = dbThread.getApplications().getSession(aid);
			if (checkedSID != -1) {

				// Enabling the first application also enables its session, which is what makes the
				// session appear in later login snapshots and in the REMOVEUPDATE broadcast from
				// finish.
				dbThread.getApplications().enableApp(aid);

				if(!dbThread.getSessions().isEnabled(checkedSID))
					dbThread.getSessions().enableSession(checkedSID);
				
				// Registers this connection's queue under aid in the session table.
				comThread.getSessionTable().addApplication(checkedSID, out, aid);
				Log.out.println("ServerProtocol." + UID + ".handleSTARTED(): AID=" + aid + " enabled", 2);

				String nick = dbThread.getUsers().getName(UID);
				// SID is the stored session of the application, not the sid carried by the
				// message.
				int SID = checkedSID;
				int at = dbThread.getSessions().getType(SID);

				// The master's start is announced twice, with ADDUPDATE for its application and
				// MASTERUPDATE naming it master. It is also logged both as a session start and as
				// the master joining its own session.
				if (dbThread.getSessions().getMaster(SID) == UID) {
					Log.out.println("ServerProtocol." + UID + ".handleSTARTED(): AID=" + aid + " is master", 2);
					SupdMessage ms1 = new SupdMessage(Const.ADDUPDATE, SID, at, UID, nick);
					SupdMessage ms2 = new SupdMessage(Const.MASTERUPDATE, SID, at, UID, nick);
					sendToAll(ms1);
					sendToAll(ms2);

					Log.out.printSESSION_START(nick,
												UID,
												at,
												SID,
												"OK",
												new Date());
					Log.out.printSESSION_JOIN(nick,
											UID,
											nick,
											UID,
											at,
											SID,
											aid,
											"NI",
											"OK",
											new Date());
				}
				else {
					// A joining user triggers only ADDUPDATE, and the log names the current master
					// as the user it joined.
					Log.out.println("ServerProtocol." + UID + ".handleSTARTED(): AID=" + aid + " is not master", 2);
					SupdMessage ms1 = new SupdMessage(Const.ADDUPDATE, SID, at, UID, nick);
					sendToAll(ms1);

					int mUID = dbThread.getSessions().getMaster(SID);

					Log.out.printSESSION_JOIN(nick,
												UID,
												dbThread.getUsers().getName(mUID),
												mUID,
												at,
												SID,
												aid,
												"NI",
												"OK",
												new Date());

				}
			}
			else {
				// For an unknown aid, only the sender gets a REMOVEUPDATE for the sid it claimed,
				// with type, user and name blanked, so its client can drop the stale entry.
				Log.err.println("ServerProtocol." + UID + ".handleSTARTED(): AID=" + aid + " does not exists!", 2);
				SupdMessage ms = new SupdMessage(Const.REMOVEUPDATE, sid, 0, 0, "");
				out.putMessage(ms);
			}
		}

	}


	/**
	 * Sends an update to all logged-in users in order to remove applications.
	 * @param msg: finish message
	 */
	public void handleFINISH(FinishMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleFINISH(" + msg + ")", 2);

		int aid;
		aid = msg.getAID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleFINISH(): user not logged!", 2);
			return;
		}

		synchronized (dbThread) {
			// Only the owner may finish an application, and a -1 from getUser means no such
			// application exists.
			int uid = dbThread.getApplications().getUser(aid);

			if (uid != UID) {
				if (uid == -1)
					Log.err.println("ServerProtocol." + UID + ".handleFINISH(): AID=" + aid + " does not exist!", 2);
				else
					Log.err.println("ServerProtocol." + UID + ".handleFINISH(): wrong UID!", 2);
				return;
			}

			// finish runs inside the lock because it reads and removes entries across several
			// tables.
			finish(aid);

		}

		// DEBUG:
		dbThread.getApplications().list();
		dbThread.getSessions().list();
		//

	}

	/**
	 * Handles event message. Transfers event according to AID in message
	 * (a control message is sent out to all other logged-in users).
	 * @param msg: event message
	 */
	public void handleEVENT(EventMessage msg) {
		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleEVENT(): user not logged!", 2);
			return;
		}

		// AID -7 marks a control event, which is broadcast to every other connection. Any other
		// AID is handed to comThread for delivery, and no dbThread lock is taken on either path.
		if (msg.getAID() == -7)		// control message
			sendControl(msg);
		else
			comThread.putMessage(msg);
		
	}

	/**
	 * Processes RJOIN message (sent by master of the session).
	 * @param msg: RJOIN message
	 */
	public void handleRJOIN(RjoinMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleRJOIN(" + msg + ")", 2);

		int sid = msg.getSID();
		int at = msg.getAT();
		int rUID = msg.getRemoteUID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleRJOIN(): user not logged!", 2);
			return;
		}

		synchronized (dbThread) {
			// Here the sender must be the master inviting rUID, so the session must exist and be
			// owned by this UID.
			if (dbThread.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleRJOIN(): SID=" + sid + " does not exist!", 2);
				return;
			}

			if (dbThread.getSessions().getMaster(sid) != UID) {
				Log.err.println("ServerProtocol." + UID + ".handleRJOIN(): RJOIN message send by non-master user!", 2);
				return;
			}

			if (!dbThread.getParticipants().isLoggedIn(rUID)) {
				Log.err.println("ServerProtocol." + UID + ".handleRJOIN(): rUID=" + rUID + " not logged in!", 2);
				return;
			}

			// An invitee who is already a member is logged as info and ignored.
			if (dbThread.getApplications().inSession(sid, rUID)) {
				Log.out.println("ServerProtocol." + UID + ".handleRJOIN(): rUID=" + rUID + " already in SID=" + sid, 2);
	 			return;
			}

			if (at != dbThread.getSessions().getType(sid)) {
				Log.err.println("ServerProtocol." + UID + ".handleRJOIN(): wrong AT!", 2);
				return;
			}

			// send RASK message to remote application:
			RaskMessage ms = new RaskMessage(at, sid, UID);
			// The RASK goes to the invitee's queue carrying the master's UID, and invite records
			// the invitation afterwards. handleRANS takes the same lock, so an answer cannot be
			// processed before the invitation is recorded.
			ThreadOut out = (comThread.getThread(rUID));
			out.putMessage(ms);
			dbThread.getSessions().invite(sid, rUID);

		}
	}

	/**
	 * Processes RANS message (sent by remote application).
	 * @param msg: RANS message
	 */
	public void handleRANS(RansMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleRANS(" + msg + ")", 2);

		int at, sid, answer, rUID, lUID;
		at = msg.getAT();
		sid = msg.getSID();
		answer = msg.getAnswer();
		rUID = msg.getRemoteUID();
		// rUID is the invited user and lUID is the master who sent the invitation.
		lUID = msg.getLocalUID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleRANS(): user not logged!", 2);
			return;
		}

		synchronized (dbThread) {
			if (dbThread.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): SID=" + sid + " does not exist!", 2);
				return;
			}

			if (!dbThread.getParticipants().isLoggedIn(lUID)) {	// answer == Const.NO fails to deliver (see JANS)
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): UID=" + lUID + " not logged in!", 2);
				return;
			}

			// If mastership moved to another user since the invitation, the answer is dropped.
			if (dbThread.getSessions().getMaster(sid) != lUID) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): RANS message send by non-master user!", 2);
				return;
			}

			// Only the invited user's own connection may answer for that user.
			if (rUID != UID) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): rUID!=UID", 2);
				return;
			}

			// The answer counts only if takeInvitation confirms an invitation that handleRJOIN
			// recorded for this UID and sid. This runs before the refusal branch, so refusals are
			// checked too.
			if (!dbThread.getSessions().takeInvitation(sid, UID)) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): UID=" + UID + " not invited to SID=" + sid, 2);
				return;
			}

			// A refusal is forwarded unchanged to the inviting master's queue.
			if (answer == Const.NO) {
				Log.out.println("ServerProtocol." + UID + ".handleRANS():" + " user does not agree for joining session", 2);
				Log.out.printSESSION_JOIN(	dbThread.getUsers().getName(rUID),
											rUID,
											dbThread.getUsers().getName(lUID),
											lUID,
											at,
											sid,
											0,
											"NI",
											"FAILED_REMOTEDENIED",
											new Date());
				ThreadOut out = comThread.getThread(lUID);
				if (out != null)
					out.putMessage(msg);
				else
					Log.err.println("ServerProtocol." + UID + ".handleRANS(): UID=" + lUID + " not logged in!", 2);
				return;
			}

			if (dbThread.getApplications().inSession(sid, UID)) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): UID=" + UID + " already in SID=" + sid, 2);
	 			return;
			}

			if (at != dbThread.getSessions().getType(sid)) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): wrong AT!", 2);
				return;
			}

			// On acceptance the new disabled application belongs to this user, and the
			// CommandMessage goes back on this connection's own queue.
			int aid = assignAID();
			dbThread.getApplications().addApplication(aid, sid, UID);
			Log.out.println("ServerProtocol." + UID + ".handleRANS(): AID=" + aid + " added to SID=" + sid, 2);

			CommandMessage ms = new CommandMessage(at, "EMPTY", aid, sid);
			out.putMessage(ms);
		}
	}

	/**
	 * Processes MASTER message (sent by participants, ask for master privileges
	 * change). Translates MASK message to master of the session.
	 * @param msg: MASTER message
	 */
	public void handleMASTER(MasterMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleMASTER(" + msg + ")", 2);

		int sid = msg.getSID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleMASTER(): user not logged!", 2);
			return;
		}

		synchronized (dbThread) {
			if (dbThread.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleMASTER(): SID=" + sid + " does not exist!", 2);
				return;
			}

			int masterUID = dbThread.getSessions().getMaster(sid);
			if (masterUID == UID) {
				Log.err.println("ServerProtocol." + UID + ".handleMASTER(): already master of SID=" + sid + "!", 2);
				return;
			}

			// Only users who hold an application in sid may ask for mastership.
			if (!dbThread.getApplications().inSession(sid, UID)) {
				Log.err.println("ServerProtocol." + UID + ".handleMASTER(): not in SID=" + sid + "!", 2);
				return;
			}

			// send MASK message to the master:

			MaskMessage ms = new MaskMessage(sid, UID);
			// The MASK goes to the current master carrying the asker's UID, which comes back as
			// uid in the MANS.
			ThreadOut out = comThread.getThread(masterUID);
			out.putMessage(ms);
		}
	}

	/**
	 * Process MANS message (send by master of the session).
	 * Sends SUPD to all logged-in users (if master agrees to the change).
	 * @param msg: MANS message
	 */
	public void handleMANS(MansMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleMANS(" + msg + ")", 2);

		int answer = msg.getAnswer();
		int sid = msg.getSID();
		// uid is the participant who asked to become master.
		int uid = msg.getUID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleMANS(): user not logged!", 2);
			return;
		}

		synchronized (dbThread) {
			if (dbThread.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): SID=" + sid + " does not exist!", 2);
				return;
			}

			if (!dbThread.getParticipants().isLoggedIn(uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " not logged in!", 2);
				return;
			}

			if (!dbThread.getApplications().inSession(sid, uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " not in SID=" + sid, 2);
	 			return;
			}

			int masterUID = dbThread.getSessions().getMaster(sid);
			// Only the current master may answer, and it cannot hand mastership to itself.
			if (masterUID != UID) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): message send by non-master !", 2);
				return;
			}

			if (masterUID == uid) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " already master of SID=" + sid, 2);
				return;
			}

			if (!dbThread.getParticipants().isLoggedIn(uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " not logged in!", 2);
				return;
			}

			// A refusal is forwarded unchanged to the asker, and only when its queue still exists.
			if (answer == Const.NO) {
				Log.out.println("ServerProtocol." + UID + ".handleMANS():" + " master does not agree for change of master", 2);
				ThreadOut out = comThread.getThread(uid);
				if (out != null)
					out.putMessage(msg);
				else {
					Log.out.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " not logged in!", 2);
				}
				return;
			}

			// Mastership changes only after every check passes, and the new master is announced to
			// all connections, the old and the new master included.
			dbThread.getSessions().changeMaster(sid, uid);

			// send SUPD messages:
			String nick = dbThread.getUsers().getName(uid);
			int SID = sid;
			int at = dbThread.getSessions().getType(sid);
			SupdMessage ms1 = new SupdMessage(Const.MASTERUPDATE, SID, at, uid, nick);
			sendToAll(ms1);
		}
	}

	/**
	 * Log in user. If success, adds its ThreadOut to ComThread.
	 * Informs all logged-in users. Sends all information to just-logged-in user.
	 * @param msg: LOGIN message
	 */
	public void handleLOGIN(LoginMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleLOGIN(" + msg + ")", 2);

		// variables for logging:
		long timestamp = (new Date()).getTime();
		String U_name = msg.getUsername(),
			passwd = msg.getPasswd();
		String U_host = n.getHost();
		String U_hostTime = U_host + " " + (new Date(timestamp)).toString();
		String U_lip = n.getIP();
		LogaccMessage ret;
		//

		if (logged_in) {
			// A second LOGIN on the same connection is ignored without any reply.
			Log.err.println("ServerProtocol." + UID + ".handleLOGIN(): user already logged!", 2);
			return;
		}

		// license type 4 has an expiration date
		if ( LicenseManager.getInstance().getLicenseType() == 4)
		{
			// Under license type 4, logins are refused with LICENSE_EXPIRED once the current time
			// passes the expiration date.
			GregorianCalendar gc = new GregorianCalendar();
			if (gc.after(LicenseManager.getInstance().getExpirationDate()))
			{
				Log.out.println("ServerProtocol." + UID + ".handleLOGIN(): license expired!", 2);
				ret = new LogaccMessage(U_name, 0, "LICENSE_EXPIRED");
				// UID is forced to 0 so the reply and the log line name no user. Each refusal
				// below does the same.
				UID = 0;
				out.putMessage(ret);

				Log.out.printUSER_LOGIN(U_name, UID, "NONE", U_host, U_lip, "FAILED_LICENSE_EXPIRED", new Date());
				return;
			}
		}
		synchronized (dbThread) {
			// License types 2 and 4 cap the number of users. With AllowedUsers 5 and 5 users
			// already present, the sixth login is refused with LIMIT_EXCEEDED.
			if ( (LicenseManager.getInstance().getLicenseType() == 2
				|| LicenseManager.getInstance().getLicenseType() == 4)
				&& LicenseManager.getInstance().getAllowedUsers() <=
					dbThread.getUsers().getUsersNumber())
			{
				Log.out.println("ServerProtocol." + UID + ".handleLOGIN(): license limit exceeded!", 2);
				ret = new LogaccMessage(U_name, 0, "LIMIT_EXCEEDED");
				UID = 0;
				out.putMessage(ret);

				Log.out.printUSER_LOGIN(U_name, UID, "NONE", U_host, U_lip, "FAILED_LIMIT_EXCEEDED", new Date());
				return;
			}
			// Names are unique among present users: any getUID result other than -1 means the name
			// is taken, and the reply is USER_PRESENT.
			if (dbThread.getUsers().getUID(U_name) != -1) {
				Log.out.println("ServerProtocol." + UID + ".handleLOGIN(): user already logged!", 2);
				ret = new LogaccMessage(U_name, 0, "USER_PRESENT");
				UID = 0;
				out.putMessage(ret);
				Log.out.printUSER_LOGIN(U_name, UID, "NONE", U_host, U_lip, "FAILED_PRESENT", new Date());
				return;
			}

			// The password is checked only when the user store reports that passwords are in use.
			if (dbThread.getUsers().passwdUsed()) {
				if (!dbThread.getUsers().checkPasswd(U_name, passwd)) {
					Log.out.println("ServerProtocol.handleLOGIN(): user " + U_name + " tried to log in with invalid password", 2);
					ret = new LogaccMessage(U_name, 0, "INVALID_PASSWORD");
					UID = 0;
					out.putMessage(ret);

					Log.out.printUSER_LOGIN(U_name, UID, "NONE", U_host, U_lip, "FAILED_PASSWORD", new Date());
					return;
				}
			}

			// From here the user is accepted. It is added, given a UID, marked logged in and
			// registered in comThread before the LOGACC reply, so it also receives the LOGINUPDATE
			// broadcast below.
			dbThread.getUsers().addUser(U_name, " ", " ");
			UID = dbThread.getUsers().getUID(U_name);
			logged_in = true;
			comThread.addThread(out, UID);
			// The LOGACC reply carries the new UID and the user's privileges.
			ret = new LogaccMessage(U_name, UID, dbThread.getUsers().getPriv(UID));
			out.putMessage(ret);
			Log.out.println("ServerProtocol." + UID + ".handleLOGIN(): user logged in with UID=" + UID, 2);

			Log.out.printUSER_LOGIN(U_name, UID, dbThread.getUsers().getStatus(U_name), U_host, U_lip, "OK", new Date());

			// add current participant to participants database:
			dbThread.getParticipants().addParticipant(UID, U_hostTime, U_lip);

			Applications apps = dbThread.getApplications();
			DbSessions sess = dbThread.getSessions();
			// params lists the UIDs of all participants, including the new one, because
			// addParticipant ran just before.
			Vector<Integer> params = dbThread.getParticipants().getUsers();

			// add current user to timeout:
			timeout.newUser(UID, this);

			// message with information about logged-in users:
			int UID2;
			SupdMessage ms;
			int len = params.size();

			// Each other participant is described to the newcomer with a LOGINUPDATE. The newcomer
			// is skipped here and covered by the broadcast below.
			for (int i=0; i<len; i++) {
				UID2 = params.elementAt(i);

				// create parameter string:
				String username = dbThread.getUsers().getName(UID2),
					Status = dbThread.getUsers().getStatus(username);
				if (Status == null)
					Status = "";
				String FullName = dbThread.getUsers().getFullName(username);
				if (FullName == null)
					FullName = "";
				String EMail = dbThread.getUsers().getEMail(username);
				if (EMail == null)
					EMail = "";
				// Six fields are joined with #: name, host with login time, IP, status, full name
				// and e-mail. A null status, full name or e-mail becomes empty, so the string ends
				// in ### when all three are missing.
				String param = dbThread.getUsers().getName(UID2) + "#" +
							dbThread.getParticipants().getHost(UID2) + "#" + // host & login time
							dbThread.getParticipants().getIP(UID2) + "#" +
								Status + "#" +
								FullName + "#" +
								EMail;

				if (UID2 != UID) {			// send message to logged-in user
					ms = new SupdMessage(Const.LOGINUPDATE, 0, 0, UID2, param);
					out.putMessage(ms);
				}
			}

			String username = dbThread.getUsers().getName(UID),
				Status = dbThread.getUsers().getStatus(username);
			if (Status == null)
				Status = "";
			String FullName = dbThread.getUsers().getFullName(username);
			if (FullName == null)
				FullName = "";
			String EMail = dbThread.getUsers().getEMail(username);
			if (EMail == null)
				EMail = "";

			String param = dbThread.getUsers().getName(UID) + "#" +
							dbThread.getParticipants().getHost(UID) + "#" + // host & login time
							dbThread.getParticipants().getIP(UID) + "#" +
							Status + "#" +
							FullName + "#" +
							EMail;

			// The newcomer's own description goes to every registered queue, its own included.
			ms = new SupdMessage(Const.LOGINUPDATE, 0, 0, UID, param);
			sendToAll(ms);

			// send information about all applications:
			int lenA = apps.getSize();
			// Only enabled applications are sent in the snapshot, so applications not yet STARTED
			// stay unannounced.
			for (int i=0; i<lenA; i++) {
				if (apps.isEnabledIndex(i)) {
					int SID = apps.getSID(i);
					int AID = apps.getUID(i);          // here: UID
					int at = sess.getType(SID);
					String nick = dbThread.getUsers().getName(AID);
					ms = new SupdMessage(Const.ADDUPDATE, SID, at, AID, nick);     // here: AID -> user id
					out.putMessage(ms);
				}
			}

			// send information about all sessions:
			int UIDm;
			int lenS = sess.getSize();
			for (int i=0; i<lenS; i++) {
				UIDm = sess.getMasterUID(i);
				if (UIDm != 0) {					// master == 0 means: this sid doesn't exist!
					// Only enabled sessions are announced, each with its current master and its
					// type.
					if (sess.isEnabledIndex(i)) {
						int SID = sess.getSID(i);
						int at = sess.getAT(i);
						String nick = dbThread.getUsers().getName(UIDm);
						ms = new SupdMessage(Const.MASTERUPDATE, SID, at, UIDm, nick);
						out.putMessage(ms);
					}
				}

			}
		}

		// DEBUG
		dbThread.getParticipants().list();
		//
	}

	/**
	 * Log out user. Clean user out. Sends information to all logged-in
	 * users.
	 * @param msg: LOGOUT message
	 */
	protected void handleLOGOUT(LogoutMessage msg) {
		Log.out.println("ServerProtocol." + UID + ".handleLOGOUT(" + msg + ")", 2);

		int uid = msg.getUID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleLOGOUT(): user not logged!", 2);
			return;
		}

		// A mismatched UID is only logged, and logout still proceeds for this connection's own
		// UID.
		if (uid != UID)
			Log.err.println("ServerProtocol.handleLOGOUT(): wrong UID!", 2);

		synchronized (dbThread) {
			// Const.OK selects the normal logout log entry.
			logout(Const.OK);
		}

		// DEBUG:
		dbThread.getParticipants().list();
		//

	}

	/**
	 * handle PING message
	 * @param msg PING msg
	 */
	public void handlePING(PingMessage msg)
	{
		// No login check is made here, so before login this reports UID 0.
		timeout.userResponded(UID);
	}

	/**
	 * Handles GROUP_EVENT message.
	 * @param msg: GROUP_EVENT message
	 */
	public void handleGROUP_EVENT(GroupEventMessage msg) {

		byte data[];
		int rAID, AID;
		int userList[];

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleGROUP_EVENT(): user not logged!", 2);
			return;
		}

		data = msg.getData();
		AID = msg.getAID();
		userList = msg.getUserList();

		// CRLAID data goes to each listed user as a control event with AID -7.
		if (AID == Const.CRLAID) {

			int userId;
			for (int i = 0; i < userList.length; i++) {
				userId = userList[i];
				ThreadOut threadOut = comThread.getThread(userId);
				EventMessage ms = new EventMessage(-7, data);
				// Listed users without a queue are skipped without notice.
				if (threadOut != null)
					threadOut.putMessage(ms);
			}
		} else {
			// Otherwise the sender's AID picks the session, and each recipient gets the event
			// addressed to its own application in that session, looked up with getAID(sid,
			// userId). No lock is taken here.
			int sid = dbThread.getApplications().getSession(AID);
			int userId;
			for (int i = 0; i < userList.length; i++) {
				userId = userList[i];
				rAID = dbThread.getApplications().getAID(sid, userId);

				ThreadOut threadOut = comThread.getThread(userId);
				EventMessage ms = new EventMessage(rAID, data);
				if (threadOut != null)
					threadOut.putMessage(ms);
			}
		}

	}

	/**
	 * Handles RESET message: finishes the user's application in the session if it has not
	 * been started yet.
	 * @param msg: RESET message
	 */
	public void handleRESET(ResetMessage msg) {
		int sid = msg.getSID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleRESET(): user not logged!", 2);
			return;
		}
		Log.out.println("ServerProtocol: handleRESET message received with SID " + sid, 2);

		synchronized (dbThread) {
			if (!dbThread.getApplications().inSession(sid, UID)) {
				Log.err.println("ServerProtocol." + UID + ".handleRESET(): user did not launch application", 2);
				return;
			}
			int aid = dbThread.getApplications().getAID(sid, UID);
			// Only an application that is still disabled can be reset, meaning one that never
			// reported STARTED. A started application has to end through FINISH.
			if (dbThread.getApplications().isEnabled(aid)) {
				Log.err.println("ServerProtocol." + UID + ".handleRESET(): application " + aid + " already enabled", 2);
				return;
			}
			finish(aid);
		}
	}

	/**
	 * Handles APPSET message: the sender gets the sets of the others, the others get
	 * the sender's set.
	 * @param msg: APPSET message
	 */
	public void handleAPPSET(AppSetMessage msg) {
		int uid = msg.getUID();
		Vector set = msg.getSet();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleAPPSET(): user not logged!", 2);
			return;
		}
		if (uid != UID) {
			Log.err.println("ServerProtocol." + UID + ".handleAPPSET(): receivedUID!=UID", 2);
			return;
		}
		Log.out.println("ServerProtocol: handleAPPSET message received with UID " + UID, 2);

		synchronized (dbThread) {
			// The stored sets are fetched and queued for the sender before addSet records the
			// sender's own set under its UID. The APPSET itself is forwarded unchanged to every
			// other connection.
			Hashtable sets = dbThread.getApplicationSets().getAllSets();
			sendControl(msg);
			out.putMessage(new AppSetUpdateMessage(sets));
			dbThread.getApplicationSets().addSet(new Integer(UID), set);
		}
	}

	/**
	 * Finish application with given AID. Close
	 * Session if master finishes. Sends SUPD message to all logged-in users.
	 * @param AID
	 */
	public void finish(int AID) {
			// The owner, the master and both enabled flags are read before removeApplication
			// deletes the application record.
			int sid = dbThread.getApplications().getSession(AID);
			int uid = dbThread.getApplications().getUser(AID);
			int master;

			master = dbThread.getSessions().getMaster(sid);
			boolean enabledSession = dbThread.getSessions().isEnabled(sid);
			boolean enabledApplication = dbThread.getApplications().isEnabled(AID);

			// remove application from applications db:
			boolean sesClosed = dbThread.getApplications().removeApplication(AID);
			// The master is read again after the removal. sesClosed is the result that
			// removeApplication reports.
			master = dbThread.getSessions().getMaster(sid);

			int at = dbThread.getSessions().getType(sid);
			SupdMessage ms;

			// The whole session is torn down when removeApplication reports it closed or when the
			// finishing user was its master.
			if (sesClosed || master == uid) {
				// When the master leaves while others remain, each remaining enabled application
				// is logged as leaving before the session goes away.
				if (!sesClosed) {
					Enumeration apps = dbThread.getApplications().getApplicationsFromSession(sid);
					while (apps.hasMoreElements()) {
						int AID2 = (Integer)apps.nextElement();
						if (dbThread.getApplications().isEnabled(AID2)) {
							int uid2 = dbThread.getApplications().getUser(AID2);
							Log.out.printSESSION_LEAVE(	dbThread.getUsers().getName(uid2),
												uid2,
												dbThread.getUsers().getName(master),
												master,
												at,
												sid,
												AID2,
												"NI",
												"OK",
												new Date());
						}
					}
				}

				if (enabledApplication)
					Log.out.printSESSION_LEAVE(	dbThread.getUsers().getName(UID),
											UID,
											dbThread.getUsers().getName(master),
											master,
											at,
											sid,
											AID,
											"NI",
											"OK",
											new Date());

				Log.out.println("ServerProtocol.finish(): Session " + sid + " closed", 2);
				// Teardown runs in this order: the session's remaining applications, then the
				// session record, then the routing entry.
				dbThread.getApplications().removeFromSession(sid);
				dbThread.getSessions().removeSession(sid);
				comThread.getSessionTable().removeSession(sid);

				// REMOVEUPDATE with user 0 drops the whole session on clients. It is sent only if
				// the session was ever enabled, because clients hear of a session only from
				// STARTED or from login snapshots of enabled sessions.
				if (enabledSession) {

					ms = new SupdMessage(Const.REMOVEUPDATE, sid, at, 0, "");
					Log.out.printSESSION_TERM(	dbThread.getUsers().getName(UID),
										UID,
										at,
										sid,
										"OK",
										new Date());

					sendToAll(ms);
				}
			}
			else {					// master != uid
				Log.out.println("ServerProtocol.finish(): Application " + AID + " deleted", 2);
				// A non-master's application is removed from routing and announced only if it was
				// enabled, since a disabled one was never added to the session table or announced.
				if (enabledApplication) {
					Log.out.printSESSION_LEAVE(	dbThread.getUsers().getName(UID),
											UID,
											dbThread.getUsers().getName(master),
											master,
											at,
											sid,
											AID,
											"NI",
											"OK",
											new Date());
					comThread.getSessionTable().removeApplication(AID);

					// send SUPD message
					sendToAll(new SupdMessage(Const.REMOVEUPDATE, sid, at, UID, ""));
				}
			}
	}

	/**
	 * User logs out.
	 * @param reason: type of logout (CONNBROKEN, OK for a logout, TIMEOUT)
	 */
	public void logout(int reason) {
		// --- finish all applications ---
		Vector v = dbThread.getApplications().getApplications(UID);
		// The queue leaves comThread before any application is finished, so the departing user
		// gets none of the REMOVEUPDATE or LOGOUTUPDATE broadcasts that follow. This method takes
		// no lock itself, and handleLOGOUT wraps it in one.
		comThread.removeThread(UID);

		int AID;
		for (int i=0; i<v.size(); i++) {
			AID = (Integer)v.elementAt(i);
			// Each owned application goes through finish, so a session this user mastered is
			// closed for all of its members.
			ServerProtocol.this.finish(AID);
		}

		// --- remove uid from timeout vector ---
		timeout.userRemoved(UID);

		// --- remove user from online users vector ---
		dbThread.getParticipants().deleteParticipant(UID);

		// Clearing the flag makes every later handler on this connection, PING aside, return at
		// once.
		logged_in = false;

		dbThread.getApplicationSets().removeSet(new Integer(UID));

		// --- send SUPD Message ---

		String P_Nick = dbThread.getUsers().getName(UID);
		// The nickname is looked up here, before removeUser runs at the end.
		SupdMessage su = new SupdMessage(Const.LOGOUTUPDATE, 0, 0, UID, P_Nick);
		sendToAll(su);

		// The reason only picks the log text, and any other value logs nothing.
		switch(reason) {
			case Const.TIMEOUT:
				Log.out.printUSER_LOGOUT(	dbThread.getUsers().getName(UID),
										UID,
										"TIMEOUT",
										new Date());
				break;
			case Const.OK:
				Log.out.printUSER_LOGOUT(	dbThread.getUsers().getName(UID),
										UID,
										"OK",
										new Date());
				break;
			case Const.CONNBROKEN:
				Log.out.printUSER_LOGOUT(	dbThread.getUsers().getName(UID),
										UID,
										"CONNECTION_BROKEN",
										new Date());
				break;
			default:
				break;
		}

		// The user is removed last because the log lines above look up the name by UID.
		dbThread.getUsers().removeUser(UID);

	}

	/**
	 * Send message to all logged-in users.
	 * @param msg: SUPD message
	 */
	private void sendToAll(Message msg) {
		Enumeration e;
		ThreadOut out;

		// Every queue registered in comThread gets the same message object, the sender's own
		// included.
		e = comThread.getAllThreads();

		while (e.hasMoreElements()) {
			out = (ThreadOut)e.nextElement();
			out.putMessage(msg);
		}
	}

	/**
	 * Send control message (AID -7) to all other logged-in users.
	 * @param msg: event message (control)
	 */
	private void sendControl(Message msg) {
		Enumeration e;
		ThreadOut out2;

		e = comThread.getAllThreads();

		while (e.hasMoreElements()) {
			out2 = (ThreadOut)e.nextElement();
			// Queues are compared by identity, so only this connection's own queue is skipped.
			if (out2 != this.out) {
				Log.out.println("ServerProtocol.sendControl(): sending update", 2);
				out2.putMessage(msg);
			}
		}
	}



	/**
	 * The body is empty, so stopping this protocol changes no shared state. A user's cleanup
	 * happens in logout.
	 */
	public void stop() {
	}

	/**
	 * The counters are static, so AIDs and SIDs are unique across all connections in this server
	 * process and start at 1. Because 0 is never issued, handleJOIN can use SID 0 to mean a new
	 * session.
	 */
	private static int AIDno=1,SIDno=1;
	/**
	 * Static synchronized methods lock the class, so two connections never get the same number,
	 * even when called outside the dbThread lock.
	 */
	private static synchronized int assignAID() {
		return AIDno++;
	}
	private static synchronized int assignSID() {
		return SIDno++;
	}

}
