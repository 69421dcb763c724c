package mellatix.tango.protocols;

import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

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

	protected ThreadOut out;
	protected ComThread c;
	protected DbThread d;
	protected Timeout _t;

	protected int UID;

	protected boolean logged_in;

	/**
	 * @params: out, c, d, t
	 */
	public ServerProtocol(ThreadOut out, ComThread c, DbThread d, Timeout t) {
		this.out = out;
		this.c = c;
		this.d = d;
		this._t = t;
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

		synchronized (d) {

			if (!d.getApplications().inSession(sid, UID)) {
				if (sid == 0) {
					int aid;
					int csid = assignSID();
					d.getSessions().addSession(csid, at, UID);
					c.getSessionTable().addSession(csid);
					Log.out.println("ServerProtocol." + UID + ".handleJOIN(): new SID=" + csid + ", type=" + d.getSessions().getType(csid), 2);
					aid = assignAID();
					d.getApplications().addApplication(aid, csid, UID);
					Log.out.println("ServerProtocol." + UID + ".handleJOIN(): added AID=" + aid + " to SID=" + csid + " and disabled", 2);

					CommandMessage ms = new CommandMessage(at, "EMPTY", aid, csid);
					out.putMessage(ms);

				}
				else {
					int masterUID = d.getSessions().getMaster(sid);
					if (masterUID == -1) {
						Log.err.println("ServerProtocol." + UID + ".handleJOIN(): SID=" + sid + " does not exist!", 2);
						return;
					}

					ThreadOut out = c.getThread(masterUID);
					out.putMessage(new JaskMessage(at, sid, UID));
				}
			}
			else
				Log.err.println("ServerProtocol." + UID + ".handleJOIN(): user already in session!", 2);
		}

		// DEBUG
		d.getApplications().list();
		d.getSessions().list();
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

		synchronized (d) {

			if (!d.getParticipants().isLoggedIn(uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): UID=" + uid + " not logged in!", 2);
				return;
			}

			if (d.getSessions().getMaster(sid) != UID) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): JANS message send by non-master user!", 2);
				return;
			}

			if (answer == 29) {			// master does not agree
				Log.out.println("ServerProtocol." + UID + ".handleJANS(): master does not agree", 2);
				Log.out.printSESSION_JOIN(d.getUsers().getName(uid),
										uid,
										d.getUsers().getName(UID),
										UID,
										at, // --- type
										sid, // --- sid
										0, // --- aid
										"NI",
										"FAILED_DENIED",
										new Date());
				ThreadOut out = c.getThread(uid);
				if (out != null)
					out.putMessage(msg);
				else
					Log.err.println("ServerProtocol." + UID + ".handleJANS(): UID=" + uid + " not logged in", 2);
				return;
			}

			if (d.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): SID=" + sid + " does not exist!", 2);
				return;
			}

			if (d.getApplications().inSession(sid, uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): UID=" + uid + " already in SID=" + sid, 2);
				return;
			}

			if (at != d.getSessions().getType(sid)) {
				Log.err.println("ServerProtocol." + UID + ".handleJANS(): wrong AT!", 2);
				return;
			}

			int aid = assignAID();
			ThreadOut out = c.getThread(uid);
			d.getApplications().addApplication(aid, sid, uid);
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

		synchronized (d) {
			int uid = d.getApplications().getUser(aid);
			if (uid != UID && uid != -1) {
				Log.err.println("ServerProtocol." + UID + ".handleSTARTED(): wrong UID!", 2);
				return;
			}

			int checkedSID = d.getApplications().getSession(aid);
			if (checkedSID != -1) {

				d.getApplications().enableApp(aid);

				if(!d.getSessions().isEnabled(checkedSID))
					d.getSessions().enableSession(checkedSID);
				
				c.getSessionTable().addApplication(checkedSID, out, aid);
				Log.out.println("ServerProtocol." + UID + ".handleSTARTED(): AID=" + aid + " enabled", 2);

				String nick = d.getUsers().getName(UID);
				int SID = checkedSID;
				int at = d.getSessions().getType(SID);

				if (d.getSessions().getMaster(SID) == UID) {
					Log.out.println("ServerProtocol." + UID + ".handleSTARTED(): AID=" + aid + " is master", 2);
					SupdMessage ms1 = new SupdMessage(23, SID, at, UID, nick);
					SupdMessage ms2 = new SupdMessage(25, SID, at, UID, nick);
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
					Log.out.println("ServerProtocol." + UID + ".handleSTARTED(): AID=" + aid + " is not master", 2);
					SupdMessage ms1 = new SupdMessage(23, SID, at, UID, nick);
					sendToAll(ms1);

					int mUID = d.getSessions().getMaster(SID);

					Log.out.printSESSION_JOIN(nick,
												UID,
												d.getUsers().getName(mUID),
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
				Log.err.println("ServerProtocol." + UID + ".handleSTARTED(): AID=" + aid + " does not exists!", 2);
				SupdMessage ms = new SupdMessage(24, sid, 0, 0, "");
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

		synchronized (d) {
			int uid = d.getApplications().getUser(aid);

			if (uid != UID) {
				if (uid == -1)
					Log.err.println("ServerProtocol." + UID + ".handleFINISH(): AID=" + aid + " does not exist!", 2);
				else
					Log.err.println("ServerProtocol." + UID + ".handleFINISH(): wrong UID!", 2);
				return;
			}

			finish(aid);

		}

		// DEBUG:
		d.getApplications().list();
		d.getSessions().list();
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

		if (msg.getAID() == -7)		// control message
			sendControl(msg);
		else
			c.putMessage(msg);
		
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

		synchronized (d) {
			if (d.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleRJOIN(): SID=" + sid + " does not exist!", 2);
				return;
			}

			if (d.getSessions().getMaster(sid) != UID) {
				Log.err.println("ServerProtocol." + UID + ".handleRJOIN(): RJOIN message send by non-master user!", 2);
				return;
			}

			if (!d.getParticipants().isLoggedIn(rUID)) {
				Log.err.println("ServerProtocol." + UID + ".handleRJOIN(): rUID=" + rUID + " not logged in!", 2);
				return;
			}

			if (d.getApplications().inSession(sid, rUID)) {
				Log.out.println("ServerProtocol." + UID + ".handleRJOIN(): rUID=" + rUID + " already in SID=" + sid, 2);
	 			return;
			}

			if (at != d.getSessions().getType(sid)) {
				Log.err.println("ServerProtocol." + UID + ".handleRJOIN(): wrong AT!", 2);
				return;
			}

			// send RASK message to remote application:
			RaskMessage ms = new RaskMessage(at, sid, UID);
			ThreadOut out = (c.getThread(rUID));
			out.putMessage(ms);
			d.getSessions().invite(sid, rUID);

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
		lUID = msg.getLocalUID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleRANS(): user not logged!", 2);
			return;
		}

		synchronized (d) {
			if (d.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): SID=" + sid + " does not exist!", 2);
				return;
			}

			if (!d.getParticipants().isLoggedIn(lUID)) {	// answer == 29 fails to deliver (see JANS)
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): UID=" + lUID + " not logged in!", 2);
				return;
			}

			if (d.getSessions().getMaster(sid) != lUID) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): RANS message send by non-master user!", 2);
				return;
			}

			if (rUID != UID) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): rUID!=UID", 2);
				return;
			}

			if (!d.getSessions().takeInvitation(sid, UID)) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): UID=" + UID + " not invited to SID=" + sid, 2);
				return;
			}

			if (answer == 29) {
				Log.out.println("ServerProtocol." + UID + ".handleRANS():" + " user does not agree for joining session", 2);
				Log.out.printSESSION_JOIN(	d.getUsers().getName(rUID),
											rUID,
											d.getUsers().getName(lUID),
											lUID,
											at,
											sid,
											0,
											"NI",
											"FAILED_REMOTEDENIED",
											new Date());
				ThreadOut out = c.getThread(lUID);
				if (out != null)
					out.putMessage(msg);
				else
					Log.err.println("ServerProtocol." + UID + ".handleRANS(): UID=" + lUID + " not logged in!", 2);
				return;
			}

			if (d.getApplications().inSession(sid, UID)) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): UID=" + UID + " already in SID=" + sid, 2);
	 			return;
			}

			if (at != d.getSessions().getType(sid)) {
				Log.err.println("ServerProtocol." + UID + ".handleRANS(): wrong AT!", 2);
				return;
			}

			int aid = assignAID();
			d.getApplications().addApplication(aid, sid, UID);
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

		synchronized (d) {
			if (d.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleMASTER(): SID=" + sid + " does not exist!", 2);
				return;
			}

			int masterUID = d.getSessions().getMaster(sid);
			if (masterUID == UID) {
				Log.err.println("ServerProtocol." + UID + ".handleMASTER(): already master of SID=" + sid + "!", 2);
				return;
			}

			if (!d.getApplications().inSession(sid, UID)) {
				Log.err.println("ServerProtocol." + UID + ".handleMASTER(): not in SID=" + sid + "!", 2);
				return;
			}

			// send MASK message to the master:

			MaskMessage ms = new MaskMessage(sid, UID);
			ThreadOut out = c.getThread(masterUID);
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
		int uid = msg.getUID();

		if (!logged_in) {
			Log.err.println("ServerProtocol." + UID + ".handleMANS(): user not logged!", 2);
			return;
		}

		synchronized (d) {
			if (d.getSessions().getMaster(sid) == -1) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): SID=" + sid + " does not exist!", 2);
				return;
			}

			if (!d.getParticipants().isLoggedIn(uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " not logged in!", 2);
				return;
			}

			if (!d.getApplications().inSession(sid, uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " not in SID=" + sid, 2);
	 			return;
			}

			int masterUID = d.getSessions().getMaster(sid);
			if (masterUID != UID) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): message send by non-master !", 2);
				return;
			}

			if (masterUID == uid) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " already master of SID=" + sid, 2);
				return;
			}

			if (!d.getParticipants().isLoggedIn(uid)) {
				Log.err.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " not logged in!", 2);
				return;
			}

			if (answer == 29) {
				Log.out.println("ServerProtocol." + UID + ".handleMANS():" + " master does not agree for change of master", 2);
				ThreadOut out = c.getThread(uid);
				if (out != null)
					out.putMessage(msg);
				else {
					Log.out.println("ServerProtocol." + UID + ".handleMANS(): UID=" + uid + " not logged in!", 2);
				}
				return;
			}

			d.getSessions().changeMaster(sid, uid);

			// send SUPD messages:
			String nick = d.getUsers().getName(uid);
			int SID = sid;
			int at = d.getSessions().getType(sid);
			SupdMessage ms1 = new SupdMessage(25, SID, at, uid, nick);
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
			Log.err.println("ServerProtocol." + UID + ".handleLOGIN(): user already logged!", 2);
			return;
		}

		// license type 4 has an expiration date
		if ( LicenseManager.getInstance().getLicenseType() == 4)
		{
			GregorianCalendar gc = new GregorianCalendar();
			if (gc.after(LicenseManager.getInstance().getExpirationDate()))
			{
				Log.out.println("ServerProtocol." + UID + ".handleLOGIN(): license expired!", 2);
				ret = new LogaccMessage(U_name, 0, "LICENSE_EXPIRED");
				UID = 0;
				out.putMessage(ret);

				Log.out.printUSER_LOGIN(U_name, UID, "NONE", U_host, U_lip, "FAILED_LICENSE_EXPIRED", new Date());
				return;
			}
		}
		synchronized (d) {
			if ( (LicenseManager.getInstance().getLicenseType() == 2
				|| LicenseManager.getInstance().getLicenseType() == 4)
				&& LicenseManager.getInstance().getAllowedUsers() <=
					d.getUsers().getUsersNumber())
			{
				Log.out.println("ServerProtocol." + UID + ".handleLOGIN(): license limit exceeded!", 2);
				ret = new LogaccMessage(U_name, 0, "LIMIT_EXCEEDED");
				UID = 0;
				out.putMessage(ret);

				Log.out.printUSER_LOGIN(U_name, UID, "NONE", U_host, U_lip, "FAILED_LIMIT_EXCEEDED", new Date());
				return;
			}
			if (d.getUsers().getUID(U_name) != -1) {
				Log.out.println("ServerProtocol." + UID + ".handleLOGIN(): user already logged!", 2);
				ret = new LogaccMessage(U_name, 0, "USER_PRESENT");
				UID = 0;
				out.putMessage(ret);
				Log.out.printUSER_LOGIN(U_name, UID, "NONE", U_host, U_lip, "FAILED_PRESENT", new Date());
				return;
			}

			if (d.getUsers().passwdUsed()) {
				if (!d.getUsers().checkPasswd(U_name, passwd)) {
					Log.out.println("ServerProtocol.handleLOGIN(): user " + U_name + " tried to log in with invalid password", 2);
					ret = new LogaccMessage(U_name, 0, "INVALID_PASSWORD");
					UID = 0;
					out.putMessage(ret);

					Log.out.printUSER_LOGIN(U_name, UID, "NONE", U_host, U_lip, "FAILED_PASSWORD", new Date());
					return;
				}
			}

			d.getUsers().addUser(U_name, " ", " ");
			UID = d.getUsers().getUID(U_name);
			logged_in = true;
			c.addThread(out, UID);
			ret = new LogaccMessage(U_name, UID, d.getUsers().getPriv(UID));
			out.putMessage(ret);
			Log.out.println("ServerProtocol." + UID + ".handleLOGIN(): user logged in with UID=" + UID, 2);

			Log.out.printUSER_LOGIN(U_name, UID, d.getUsers().getStatus(U_name), U_host, U_lip, "OK", new Date());

			// add current participant to participants database:
			d.getParticipants().addParticipant(UID, U_hostTime, U_lip);

			Applications apps = d.getApplications();
			DbSessions sess = d.getSessions();
			Vector<Integer> params = d.getParticipants().getUsers();

			// add current user to timeout:
			_t.newUser(UID, this);

			// message with information about logged-in users:
			int UID2;
			SupdMessage ms;
			int len = params.size();

			for (int i=0; i<len; i++) {
				UID2 = (Integer)params.elementAt(i);

				// create parameter string:
				String username = d.getUsers().getName(UID2),
					Status = d.getUsers().getStatus(username);
				if (Status == null)
					Status = "";
				String FullName = d.getUsers().getFullName(username);
				if (FullName == null)
					FullName = "";
				String EMail = d.getUsers().getEMail(username);
				if (EMail == null)
					EMail = "";
				String param = d.getUsers().getName(UID2) + "#" +
							d.getParticipants().getHost(UID2) + "#" + // host & login time
							d.getParticipants().getIP(UID2) + "#" +
								Status + "#" +
								FullName + "#" +
								EMail;

				if (UID2 != UID) {			// send message to logged-in user
					ms = new SupdMessage(26, 0, 0, UID2, param);
					out.putMessage(ms);
				}
			}

			String username = d.getUsers().getName(UID),
				Status = d.getUsers().getStatus(username);
			if (Status == null)
				Status = "";
			String FullName = d.getUsers().getFullName(username);
			if (FullName == null)
				FullName = "";
			String EMail = d.getUsers().getEMail(username);
			if (EMail == null)
				EMail = "";

			String param = d.getUsers().getName(UID) + "#" +
							d.getParticipants().getHost(UID) + "#" + // host & login time
							d.getParticipants().getIP(UID) + "#" +
							Status + "#" +
							FullName + "#" +
							EMail;

			ms = new SupdMessage(26, 0, 0, UID, param);
			sendToAll(ms);

			// send information about all applications:
			int lenA = apps.getSize();
			for (int i=0; i<lenA; i++) {
				if (apps.isEnabledIndex(i)) {
					int SID = apps.getSID(i);
					int AID = apps.getUID(i);          // here: UID
					int at = sess.getType(SID);
					String nick = d.getUsers().getName(AID);
					ms = new SupdMessage(23, SID, at, AID, nick);     // here: AID -> user id
					out.putMessage(ms);
				}
			}

			// send information about all sessions:
			int UIDm;
			int lenS = sess.getSize();
			for (int i=0; i<lenS; i++) {
				UIDm = sess.getMasterUID(i);
				if (UIDm != 0) {					// master == 0 means: this sid doesn't exist!
					if (sess.isEnabledIndex(i)) {
						int SID = sess.getSID(i);
						int at = sess.getAT(i);
						String nick = d.getUsers().getName(UIDm);
						ms = new SupdMessage(25, SID, at, UIDm, nick);
						out.putMessage(ms);
					}
				}

			}
		}

		// DEBUG
		d.getParticipants().list();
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

		if (uid != UID)
			Log.err.println("ServerProtocol.handleLOGOUT(): wrong UID!", 2);

		synchronized (d) {
			logout(52);
		}

		// DEBUG:
		d.getParticipants().list();
		//

	}

	/**
	 * handle PING message
	 * @param msg PING msg
	 */
	public void handlePING(PingMessage msg)
	{
		_t.userResponded(UID);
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

		if (AID == -7) {

			int userId;
			for (int i = 0; i < userList.length; i++) {
				userId = userList[i];
				ThreadOut threadOut = c.getThread(userId);
				EventMessage ms = new EventMessage(-7, data);
				if (threadOut != null)
					threadOut.putMessage(ms);
			}
		} else {
			int sid = d.getApplications().getSession(AID);
			int userId;
			for (int i = 0; i < userList.length; i++) {
				userId = userList[i];
				rAID = d.getApplications().getAID(sid, userId);

				ThreadOut threadOut = c.getThread(userId);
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

		synchronized (d) {
			if (!d.getApplications().inSession(sid, UID)) {
				Log.err.println("ServerProtocol." + UID + ".handleRESET(): user did not launch application", 2);
				return;
			}
			int aid = d.getApplications().getAID(sid, UID);
			if (d.getApplications().isEnabled(aid)) {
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

		synchronized (d) {
			Hashtable sets = d.getApplicationSets().getAllSets();
			sendControl(msg);
			out.putMessage(new AppSetUpdateMessage(sets));
			d.getApplicationSets().addSet(new Integer(UID), set);
		}
	}

	/**
	 * Finish application with given AID. Close
	 * Session if master finishes. Sends SUPD message to all logged-in users.
	 * @param AID
	 */
	public void finish(int AID) {
			int sid = d.getApplications().getSession(AID);
			int uid = d.getApplications().getUser(AID);
			int master;

			master = d.getSessions().getMaster(sid);
			boolean enabledSession = d.getSessions().isEnabled(sid);
			boolean enabledApplication = d.getApplications().isEnabled(AID);

			// remove application from applications db:
			boolean sesClosed = d.getApplications().removeApplication(AID);
			master = d.getSessions().getMaster(sid);

			int at = d.getSessions().getType(sid);
			SupdMessage ms;

			if (sesClosed || master == uid) {
				if (!sesClosed) {
					Enumeration apps = d.getApplications().getApplicationsFromSession(sid);
					while (apps.hasMoreElements()) {
						int AID2 = (Integer)apps.nextElement();
						if (d.getApplications().isEnabled(AID2)) {
							int uid2 = d.getApplications().getUser(AID2);
							Log.out.printSESSION_LEAVE(	d.getUsers().getName(uid2),
												uid2,
												d.getUsers().getName(master),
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
					Log.out.printSESSION_LEAVE(	d.getUsers().getName(UID),
											UID,
											d.getUsers().getName(master),
											master,
											at,
											sid,
											AID,
											"NI",
											"OK",
											new Date());

				Log.out.println("ServerProtocol.finish(): Session " + sid + " closed", 2);
				d.getApplications().removeFromSession(sid);
				d.getSessions().removeSession(sid);
				c.getSessionTable().removeSession(sid);

				if (enabledSession) {

					ms = new SupdMessage(24, sid, at, 0, "");
					Log.out.printSESSION_TERM(	d.getUsers().getName(UID),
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
				if (enabledApplication) {
					Log.out.printSESSION_LEAVE(	d.getUsers().getName(UID),
											UID,
											d.getUsers().getName(master),
											master,
											at,
											sid,
											AID,
											"NI",
											"OK",
											new Date());
					c.getSessionTable().removeApplication(AID);

					// send SUPD message
					sendToAll(new SupdMessage(24, sid, at, UID, ""));
				}
			}
	}

	/**
	 * User logs out.
	 * @param reason: type of logout (43: connection broken, 52: logout, 53: timeout)
	 */
	public void logout(int reason) {
		// --- finish all applications ---
		Vector v = d.getApplications().getApplications(UID);
		c.removeThread(UID);

		int AID;
		for (int i=0; i<v.size(); i++) {
			AID = (Integer)v.elementAt(i);
			ServerProtocol.this.finish(AID);
		}

		// --- remove uid from timeout vector ---
		_t.userRemoved(UID);

		// --- remove user from online users vector ---
		d.getParticipants().deleteParticipant(UID);

		logged_in = false;

		d.getApplicationSets().removeSet(new Integer(UID));

		// --- send SUPD Message ---

		String P_Nick = d.getUsers().getName(UID);
		SupdMessage su = new SupdMessage(27, 0, 0, UID, P_Nick);
		sendToAll(su);

		switch(reason) {
			case 53:
				Log.out.printUSER_LOGOUT(	d.getUsers().getName(UID),
										UID,
										"TIMEOUT",
										new Date());
				break;
			case 52:
				Log.out.printUSER_LOGOUT(	d.getUsers().getName(UID),
										UID,
										"OK",
										new Date());
				break;
			case 43:
				Log.out.printUSER_LOGOUT(	d.getUsers().getName(UID),
										UID,
										"CONNECTION_BROKEN",
										new Date());
				break;
			default:
				break;
		}

		d.getUsers().removeUser(UID);

	}

	/**
	 * Send message to all logged-in users.
	 * @param msg: SUPD message
	 */
	private void sendToAll(Message msg) {
		Enumeration e;
		ThreadOut out;

		e = c.getAllThreads();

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

		e = c.getAllThreads();

		while (e.hasMoreElements()) {
			out2 = (ThreadOut)e.nextElement();
			if (out2 != this.out) {
				Log.out.println("ServerProtocol.sendControl(): sending update", 2);
				out2.putMessage(msg);
			}
		}
	}



	public void stop() {
	}

	private static int AIDno=1,SIDno=1;
	private static synchronized int assignAID() {
		return AIDno++;
	}
	private static synchronized int assignSID() {
		return SIDno++;
	}

}
