package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

public class ServerProtocol extends BaseProtocol {

    public static final String PROTOCOL_NAME = "ServerProtocol";

    public ClientConnection connection;
    public ClientTable clients;
    public ServerState state;
    public ProtocolListener listener;
    public int userId;
    public boolean logged;

    /**
     * next available application identifier
     */
    public static int nextAid = 1;

    /**
     * next available session identifier
     */
    public static int nextSid = 1;

    /**
     * Creates a new Server Protocol and associates it to a ClientConnection.
     * @param connection the ClientConnection wrapping the socket connection
     * @param clients the table of clients
     * @param state the server's state to shared with all parallel-handling procols
     * @param listener the listener which must be notified
     */
    public ServerProtocol(ClientConnection connection,
                          ClientTable clients, ServerState state,
                          ProtocolListener listener) {
        super();
        this.connection = connection;
        this.clients = clients;
        this.state = state;
        this.listener = listener;
        this.userId = 0;
        this.logged = false;
    }

    /**
     * Called when JOIN message comes.
     * The SID is retrieved from the message.
     * If <code>sid==0</code> the user requested a new session: the session
     * and a disabled application are created and a response is sent to the
     * client.  Otherwise a join request is sent to the master of the
     * session.  If the session identifier is wrong, only a warning is logged.
     * @param message the message received from client
     */
    public void handleJoin(JoinMessage message) {
        Log.info.log("ServerProtocol." + userId + ".handleJOIN(" + message +
                   ")", 2);

        int sid = message.getSessionId();
        int at = message.getApplicationType();

        if (!logged) {
            Log.warning.log("ServerProtocol." + userId + ".handleJOIN()" +
                          ": user not logged!", 2);
            return;
        }

        synchronized(state) {
            // add an application
            if (state.getApplicationTable().isInSession(sid, userId)) {
                Log.warning.log("ServerProtocol." + userId +
                              ".handleJOIN(): user already in session!",
                              2);
            }
            else {
                if (sid == 0) {
                    int newSid = allocateSid();

                    state.getSessionTable().createSession(
                        newSid, at, userId);
                    clients.getSessionClients().addSession(newSid);

                    Log.info.log(
                        "ServerProtocol." + userId + ".handleJOIN()" +
                        ": new SID=" + newSid +
                        ", type=" + state.getSessionTable().getApplicationType(newSid),
                        2);

                    // add application without local address
                    int newAid = allocateAid();
                    state.getApplicationTable().addApplication(
                        newAid, newSid, userId);

                    Log.info.log(
                        "ServerProtocol." + userId + ".handleJOIN()" +
                        ": added AID=" + newAid + " to SID=" + newSid +
                        " and disabled",
                        2);

                    // send JOIN response
                    JoinResponse joinResponse =
                            new JoinResponse(
                        at, "EMPTY", newAid, newSid);
                    connection.send(joinResponse);
                }
                else {
                    // join an existing session
                    if (state.getSessionTable().getMaster(sid) == -1) {
                        Log.warning.log("ServerProtocol." +
                                      userId + ".handleJOIN(): SID=" + sid +
                                      " does not exist!", 2);
                        return;
                    }
                    else {
                        ClientConnection connection =
                                clients.getConnection(state.getSessionTable().getMaster(sid));

                        connection.send(
                            new JoinRequest( at, sid, userId));
                    }
                }
            }
        }

        state.getApplicationTable().cleanUp();
        state.getSessionTable().cleanUp();
    }

    /**
     * Called when <i>join-answer</i> message comes.
     * Application with corresponding UID, AID and SID is added.
     * @param message the JOIN-ANSWER message
     */
    public void handleJoinAnswer(JoinAnswerMessage message) {
        Log.info.log("ServerProtocol." + userId + ".handleJANS(" + message +
                   ")", 2);

        int at = message.getApplicationType();
        int sid = message.getSessionId();
        int rUid = message.getUid();
        int errCode = message.getReplyCode();

        if (!logged) {
            Log.warning.log("ServerProtocol." + userId + ".handleJANS()" +
                          ": user not logged!", 2);
            return;
        }

        synchronized(state) {
            // only the master of the session answers
            if (state.getSessionTable().getMaster(sid) != userId) {
                Log.warning.log("ServerProtocol." + userId + ".handleJANS(): " +
                              "JANS message send by non-master user!",
                              2);
                return;
            }

            // rUid must be logged in
            if (!state.getOnlineUsers().isOnline(rUid)) {
                Log.warning.log("ServerProtocol." + userId + ".handleJANS(): " +
                              "UID=" + rUid + " not logged in!",
                              2);
                return;
            }

            if (errCode == 29) {
                Log.info.log("ServerProtocol." + userId + ".handleJANS(): " +
                           "master does not agree", 2);

                Log.info.logJoin(
                    state.getUserRegistry().getUsername(rUid), rUid, state.getUserRegistry().getUsername(userId), userId, at, sid, 0, "NI", "FAILED_DENIED", new Date());

                ClientConnection client = clients.getConnection(rUid);
                if (client != null) {
                    client.send(message);
                }
                // should never go here, but ...
                else {
                    Log.warning.log(
                        "ServerProtocol." + userId + ".handleJANS()" +
                        ": UID=" + rUid + " not logged in",
                        2);
                }
                return;
            }

            if (state.getSessionTable().getMaster(sid) == -1) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleJANS()" +
                    ": SID=" + sid + " does not exist!",
                    2);
                return;
            }

            if (state.getApplicationTable().isInSession(
                sid, rUid)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleJANS()" +
                    ": UID=" + rUid + " already in SID=" + sid,
                    2);
                return;
            }

            // check AT
            if (at != state.getSessionTable().getApplicationType(sid)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleJANS()" +
                    ": wrong AT!",
                    2);
                return;
            }

            // allocate new AID
            int newAid = allocateAid();

            ClientConnection joinerConnection = clients.getConnection(rUid);

            // add a new application to the session
            state.getApplicationTable().addApplication(
                newAid, sid, rUid);

            Log.info.log(
                "ServerProtocol." + userId + ".handleJANS()" +
                ": AID" + newAid +
                " added to SID=" + sid +
                " and disabled",
                2);

            // send response to joining application
            joinerConnection.send(
                new JoinResponse( at, "EMPTY", newAid, sid));
            return;
        }
    }

    /**
     * Called when a local application sends a STARTED message.
     * The application is enabled and announced to all clients.  If the AID
     * specified in the message doesn't exist, a message of type 24 is sent
     * back to the client.
     * @param message the STARTED from client application.
     */
    public void handleStarted(StartedMessage message) {
        Log.info.log(
            "ServerProtocol." + userId + ".handleSTARTED(" + message +
            ")", 2);

        int aid = message.getApplicationId();
        int sid = message.getSessionId();

        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleSTARTED()" +
                ": user not logged!",
                2);
            return;
        }

        synchronized(state) {
            // only the owner starts an application
            int ownerId = state.getApplicationTable().getOwner(aid);
            if (ownerId != userId && ownerId != -1) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleSTARTED()" +
                    ": wrong UID!", 2);
                return;
            }

            int appSid = state.getApplicationTable().getSessionId(aid);
            if (appSid == -1) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleSTARTED()" +
                    ": AID=" + aid + " does not exists!",
                    2);
                OutgoingMessage error =
                        new OutgoingMessage(
                    24, sid, 0, userId, "");

                connection.send(error);
                return;
            }

            // enable the application
            state.getApplicationTable().enable(aid);
            if (!state.getSessionTable().isActive(appSid)) {
                state.getSessionTable().activate(appSid);
            }

            // replace the client connection
            clients.getSessionClients().setConnection(appSid, connection, aid);

            Log.info.log(
                "ServerProtocol." + userId + ".handleSTARTED()" +
                ": AID=" + aid +
                " enabled",
                2);

            String username = state.getUserRegistry().getUsername(userId);
            int at = state.getSessionTable().getApplicationType(appSid);

            if (state.getSessionTable().getMaster(appSid) == userId) {
                Log.info.log(
                    "ServerProtocol." + userId + ".handleSTARTED()" +
                    ": AID=" + aid +
                    " is master",
                    2);

                // send ENTER and MASTER messages
                OutgoingMessage enterMessage =
                        new OutgoingMessage(
                    23, appSid, at, userId, username);

                OutgoingMessage masterMessage =
                        new OutgoingMessage(
                    25, appSid, at, userId, username);

                sendToAll(enterMessage);
                sendToAll(masterMessage);

                Log.info.logSessionStart(
                    username, userId, at, appSid, "OK", new Date());
                Log.info.logJoin(
                    username, userId,
                    username, userId, at, appSid, aid, "NI", "OK", new Date());
            }
            else {
                Log.info.log(
                    "ServerProtocol." + userId + ".handleSTARTED()" +
                    ": AID=" + aid + " is not master",
                    2);

                // send only the ENTER message
                OutgoingMessage enterMessage =
                        new OutgoingMessage(
                    23, appSid, at, userId, username);

                sendToAll(enterMessage);
                int masterUid = state.getSessionTable().getMaster(appSid);

                Log.info.logJoin(
                    username, userId,
                    state.getUserRegistry().getUsername(masterUid), masterUid, at, appSid, aid, "NI", "OK", new Date());
            }

            return;
        }
    }

    /**
     * Finishes the application given in the message if it belongs to
     * this user.
     * @param message the FINISH message received from the client.
     */
    public void handleFinish(FinishMessage message) {
        Log.info.log(
            "ServerProtocol." + userId + ".handleFINISH(" + message +
            ")", 2);

        int aid = message.getApplicationId();

        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleFINISH()" +
                ": user not logged!", 2);
            return;
        }

        synchronized(state) {
            int ownerId = state.getApplicationTable().getOwner(aid);

            if (ownerId != userId) {
                if (ownerId == -1) {
                    Log.warning.log(
                        "ServerProtocol." + userId + ".handleFINISH()" +
                        ": AID=" + aid + " does not exist!", 2);
                }
                else {
                    Log.warning.log(
                        "ServerProtocol." + userId + ".handleFINISH()" +
                        ": wrong UID!", 2);
                }

                return;
            }
            finishApplication(aid);
        }

        state.getApplicationTable().cleanUp();
        state.getSessionTable().cleanUp();
    }

    /**
     * Handles an EVENT message comming from the user which represents this
     * protocol.  If the event address is -7, the message is sent to every
     * other client; otherwise it is handed to the client table.
     * @param message the EVENT message
     */
    public void handleEvent(EventMessage message) {
        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleEVENT()" +
                ": user not logged!", 2);
            return;
        }

        if (message.getAddress() == -7) {
            // send the message to all other clients
            sendToOthers(message);
        }
        else {
            // send the event to everybody
            clients.broadcast(message);
        }
    }

    /**
     * Handles remote join message comming from on client and must be transmitted
     * to another.  This message should be sent from
     * master(SID) to slave, so message sender must be checked.
     * @param message the REMOTE-JOIN message
     */
    public void handleRemoteJoin(RemoteJoinMessage message) {
        Log.info.log(
            "ServerProtocol." + userId + ".handleRJOIN(" + message +
            ")", 2);

        int at = message.getApplicationType();
        int sid = message.getSessionId();
        int rUid = message.getUid();

        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleRJOIN()" +
                ": user not logged!", 2);
            return;
        }

        synchronized(state) {
            // sid must exist
            if (state.getSessionTable().getMaster(sid) == -1) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRJOIN()" +
                    ": SID=" + sid + " does not exist!", 2);
                return;
            }
            // test if the sender is master of session
            if (state.getSessionTable().getMaster(sid) != userId) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRJOIN()" +
                    ": RJOIN message send by non-master user!", 2);
                return;
            }

            // rUid must be logged in
            if (!state.getOnlineUsers().isOnline(rUid)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRJOIN()" +
                    ": rUID=" + rUid + " not logged in!", 2);
                return;
            }

            if (state.getApplicationTable().isInSession(
                sid, rUid)) {
                Log.info.log(
                    "ServerProtocol." + userId + ".handleRJOIN()" +
                    ": rUID=" + rUid + " already in SID=" + sid,
                    2);
                return;
            }

            // check AT
            if (at != state.getSessionTable().getApplicationType(sid)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRJOIN()" +
                    ": wrong AT!",
                    2);
                return;
            }

            // send RJREQ message to slave
            RemoteJoinRequest request =
                    new RemoteJoinRequest(
                at, sid, userId);
            ClientConnection joinerConnection = clients.getConnection(rUid);
            joinerConnection.send(request);
            return;
        }
    }

    /**
     * Called by a client to notice if it will join a session.
     * @param message the REMOTE-JOIN-ANSWER message
     */
    public void handleRemoteJoinAnswer(RemoteJoinAnswerMessage message) {
        Log.info.log(
            "ServerProtocol." + userId + ".handleRANS(" + message +
            ")",
            2);

        int at = message.getApplicationType();
        int sid = message.getSessionId();
        int replyCode = message.getReplyCode();
        int rUid = message.getUid();
        int masterUid = message.getMasterUid();

        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleRANS()" +
                ": user not logged!", 2);
            return;
        }

        synchronized(state) {
            // sid must exist
            if (state.getSessionTable().getMaster(sid) == -1) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRANS()" +
                    ": SID=" + sid + " does not exist!", 2);
                return;
            }

            // master must be logged in
            if (!state.getOnlineUsers().isOnline(masterUid)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRANS()" +
                    ": UID=" + masterUid + " not logged in!", 2);
                return;
            }

            // test if the sender is master
            if (state.getSessionTable().getMaster(sid) != masterUid) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRANS()" +
                    ": RANS message send by non-master user!", 2);
                return;
            }

            // rUID!=UID(answer sender)
            if (rUid != userId) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRANS()" +
                    ": rUID!=UID", 2);
                return;
            }

            if (replyCode == 29) {
                Log.info.log(
                    "ServerProtocol." + userId + ".handleRANS()" +
                    ": user does not agree for joining session",
                    2);

                Log.info.logJoin(
                    state.getUserRegistry().getUsername(rUid), rUid, state.getUserRegistry().getUsername(masterUid), masterUid, at, sid, 0, "NI", "FAILED_REMOTEDENIED", new Date());

                ClientConnection client = clients.getConnection(masterUid);
                if (client != null) {
                    client.send(message);
                }
                // should never go here, but ...
                else {
                    Log.warning.log(
                        "ServerProtocol." + userId + ".handleRANS(): " +
                        "UID=" + masterUid + " not logged in!",
                        2);
                }
                return;
            }

            // the user must not be in the session yet
            if (state.getApplicationTable().isInSession(
                sid, userId)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRANS()" +
                    ": UID=" + userId + " already in SID=" + sid,
                    2);
                return;
            }

            // check AT
            if (at != state.getSessionTable().getApplicationType(sid)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRANS()" +
                    ": wrong AT!",
                    2);
                return;
            }

            // allocate new AID
            int newAid = allocateAid();

            // add a new application to the session
            state.getApplicationTable().addApplication(
                newAid, sid, userId);
            Log.info.log(
                "ServerProtocol." + userId + ".handleRANS()" +
                ": AID=" + newAid + " added to SID=" + sid,
                2);
            // send response to joining application

            JoinResponse joinResponse =
                    new JoinResponse(at, "EMPTY", newAid, sid);
            connection.send(joinResponse);
            return;
        }
    }

    /**
     * Called when a client sends a <i>MASTER</i> message with a SID.  The
     * user which sends the message asks to be the master of this SID.
     * Test if the user is already master, test if the user
     * is in session and test if the SID is OK.  If all is OK, a
     * <i>MREQ</i> message is sent to the current master.
     * @param message the MASTER from client
     */
    public void handleMaster(MasterMessage message) {
        Log.info.log(
            "ServerProtocol." + userId + ".handleMASTER(" + message +
            ")", 2);

        int sid = message.getSessionId();

        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleMASTER()" +
                ": user not logged!", 2);
            return;
        }

        synchronized(state) {
            // sid must exist
            if (state.getSessionTable().getMaster(sid) == -1) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleMASTER()" +
                    ": SID=" + sid + " does not exist!", 2);
                return;
            }

            int sidMaster = state.getSessionTable().getMaster(sid);

            if (sidMaster == userId) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleMASTER()" +
                    ": already master of SID=" + sid + "!", 2);
                return;
            }

            // test if user isn't in session and in this case log a warning
            if (!state.getApplicationTable().isInSession(sid, userId)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleMASTER()" +
                    ": not in SID=" + sid + "!", 2);
                return;
            }

            // send MREQ message
            clients.getConnection(sidMaster).send(
                new MasterChangeRequest(sid, userId));
            return;
        }
    }

    /**
     * Called by a client to notice if it will change the master.
     * @param message the MASTER-ANSWER message
     */
    public void handleMasterAnswer(MasterAnswerMessage message) {
        Log.info.log(
            "ServerProtocol." + userId + ".handleMANS(" + message +
            ")", 2);

        int replyCode = message.getReplyCode();
        int sid = message.getSessionId();
        int sidMaster = message.getUid();

        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleMANS()" +
                ": user not logged!", 2);
            return;
        }

        synchronized(state) {
            // sid must exist
            if (state.getSessionTable().getMaster(sid) == -1) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleMANS()" +
                    ": SID=" + sid + " does not exist!", 2);
                return;
            }

            // sidMaster must be logged in
            if (!state.getOnlineUsers().isOnline(sidMaster)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleMANS()" +
                    ": UID=" + sidMaster + " not logged in!", 2);
                return;
            }

            // sidMaster must be in sid session
            if (!state.getApplicationTable().isInSession(
                sid, sidMaster)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleMANS()" +
                    ": UID=" + sidMaster + " not in SID=" + sid,
                    2);
                return;
            }

            int curµ = state.getSessionTable().getMaster(sid);

            // test if the sender is master
            if (curµ != userId) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleMANS()" +
                    ": message send by non-master !",
                    2);
                return;
            }

            // test if slave is already master
            if (curµ == sidMaster) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleMANS()" +
                    ": UID=" + sidMaster + " already master of SID=" + sid,
                    2);
                return;
            }

            // test if rUid is logged
            if (!state.getOnlineUsers().isOnline(sidMaster)) {
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleMANS()" +
                    ": UID=" + sidMaster + " not logged in!",
                    2);
                return;
            }

            if (replyCode == 29) {
                Log.info.log(
                    "ServerProtocol." + userId + ".handleMANS()" +
                    ": master does not agree for change of master",
                    2);

                ClientConnection client = clients.getConnection(sidMaster);
                if (client != null) {
                    client.send(message);
                }
                else {
                    Log.info.log(
                        "ServerProtocol." + userId + ".handleMANS()" +
                        ": UID=" + sidMaster + " not logged in!",
                        2);
                }
                return;
            }

            state.getSessionTable().setMaster(sid, sidMaster);
            String username = state.getUserRegistry().getUsername(sidMaster);
            int at = state.getSessionTable().getApplicationType(sid);

            sendToAll
                (new OutgoingMessage(25,
                                     sid, at, sidMaster, username));
            return;
        }
    }

    /**
     * Handles the user login procedure.
     * If OK, sends a LoginResponse message and logs the user.
     * @param message the login message received from client
     */
    public void handleLogin(LoginMessage message) {
        Log.info.log(
            "ServerProtocol." + userId + ".handleLOGIN(" + message +
            ")", 2);

        String error = null;
        long time = System.currentTimeMillis();
        String loggedUsername = message.getUsername();
        String password = message.getPassword();
        String loggedHost = super.clientInfo.getHost();
        String loggedStamp = loggedHost + " " + new Date(time).toString();
        String authType = super.clientInfo.getAuthType();

        if (logged) {
            Log.warning.log("ServerProtocol." + userId + ".handleLOGIN(): " +
                          "user already logged!", 2);
            return;
        }

        // check if license expired
        if (LicenseManager.getInstance().getMode() == 4 &&
            new GregorianCalendar().
            after(LicenseManager.getInstance().getExpiryDate())) {

            Log.info.log("ServerProtocol." + userId + ".handleLOGIN(): " +
                       "license expired!", 2);

            LoginResponse response =
                    new LoginResponse(loggedUsername, 0,
                                      "LICENSE_EXPIRED");
            userId = 0;
            connection.send(response);
            Log.info.logLogin(
                loggedUsername, userId, "NONE", loggedHost,
                authType, "FAILED_LICENSE_EXPIRED",
                new Date());
            return;
        }

        synchronized (state) {

            // if the mode is countLimited test the number of logged users
            if ( (LicenseManager.getInstance().getMode() == 2 ||
                  LicenseManager.getInstance().getMode() == 4) &&
                LicenseManager.getInstance().getUserLimit() <=
                state.getUserRegistry().getUserCount()) {

                Log.info.log(
                    "ServerProtocol." + userId + ".handleLOGIN(): license limit exceeded!",
                    2);

                LoginResponse response =
                        new LoginResponse(loggedUsername, 0,
                                          "LIMIT_EXCEEDED");
                userId = 0;
                connection.send(response);
                Log.info.logLogin(
                    loggedUsername, userId, "NONE", loggedHost,
                    authType, "FAILED_LIMIT_EXCEEDED", new Date());
                return;
            }

            if (state.getUserRegistry().getUid(loggedUsername) != -1) {
                Log.info.log(
                    "ServerProtocol." + userId + ".handleLOGIN(): user already logged!",
                    2);

                LoginResponse response =
                        new LoginResponse(loggedUsername, 0,
                                          "USER_PRESENT");
                userId = 0;
                connection.send(response);
                Log.info.logLogin(
                    loggedUsername, userId, "NONE", loggedHost,
                    authType, "FAILED_PRESENT",
                    new Date());
                return;
            }

            // if password-type authentication
            if (state.getUserRegistry().isPasswordAuthentication()) {
                if (!state.getUserRegistry().checkPassword(
                    loggedUsername, password)) {
                    Log.info.log(
                        "ServerProtocol.handleLOGIN()" +
                        ": user " + loggedUsername +
                        " tried to log in with invalid password",
                        2);

                    LoginResponse response =
                            new LoginResponse(loggedUsername, 0,
                                              "INVALID_PASSWORD");
                    userId = 0;
                    connection.send(response);
                    Log.info.logLogin(
                        loggedUsername, userId, "NONE", loggedHost,
                        authType, "FAILED_PASSWORD", new Date());
                    return;
                }
            }

            // empty name and domain
            state.getUserRegistry().addUser(
                loggedUsername, " ", " ");

            userId = state.getUserRegistry().getUid(loggedUsername);
            logged = true;
            clients.addClient(connection, userId);

            LoginResponse response =
                    new LoginResponse(loggedUsername, userId,
                                      state.getUserRegistry().getLoginInfo(userId));
            connection.send(response);
            Log.info.log(
                "ServerProtocol." + userId + ".handleLOGIN(): " +
                "user logged in with UID=" + userId, 2);

            // log user's login
            Log.info.logLogin(
                loggedUsername, userId,
                state.getUserRegistry().getFullName(loggedUsername),
                loggedHost, authType, "OK",
                new Date());
            state.getOnlineUsers().add(
                userId, loggedStamp, authType);

            ApplicationTable appTab = state.getApplicationTable();
            SessionTable sessTab = state.getSessionTable();

            Vector allUids = state.getOnlineUsers().getUids();
            listener.register(userId, this);

            int uidNo = allUids.size();

            // first subloop: send update on all already logged users
            for (int i = 0; i < uidNo; i++) {
                int aUid = ((Integer) allUids.elementAt(i)).intValue();
                String username =
                        state.getUserRegistry().getUsername(aUid);

                String name = state.getUserRegistry().getFullName(username);
                if (name == null) {
                    name = "";
                }

                String domain = state.getUserRegistry().getDomain(username);
                if (domain == null) {
                    domain = "";
                }

                String group = state.getUserRegistry().getGroup(username);
                if (group == null) {
                    group = "";
                }

                String all = state.getUserRegistry().getUsername(aUid) +
                        "#" + state.getOnlineUsers().getLoginStamp(aUid)
                        + "#" + state.getOnlineUsers().getAuthType(aUid) + "#"
                        + name + "#" + domain + "#" + group;

                // do not send update on "myself"
                if (aUid != userId) {

                    // send login update only to newly connected user
                    OutgoingMessage updateMessage =
                            new OutgoingMessage(
                        26, 0, 0, aUid, all);
                    connection.send(updateMessage);
                }
            }

            String username =
                    state.getUserRegistry().getUsername(userId);

            String name =
                    state.getUserRegistry().getFullName(username);
            if (name == null) {
                name = "";
            }

            String domain =
                    state.getUserRegistry().getDomain(username);
            if (domain == null) {
                domain = "";
            }

            String group =
                    state.getUserRegistry().getGroup(username);
            if (group == null) {
                group = "";
            }

            String all = state.getUserRegistry().getUsername(userId) +
                    "#" + state.getOnlineUsers().getLoginStamp(userId)
                    + "#" + state.getOnlineUsers().getAuthType(userId) + "#" + name + "#" + domain +
                    "#" + group;

            OutgoingMessage updateMessage =
                    new OutgoingMessage(
                26, 0, 0, userId, all);

            sendToAll(updateMessage);

            // second subloop: send all running applications and sessions
            int appsNo = appTab.getCount();

            // first, send all running applications
            for (int i = 0; i < appsNo; i++) {
                if (appTab.isEnabledAt(i)) {
                    int a_sid = appTab.getSessionIdAt(i);
                    int a_uid = appTab.getOwnerAt(i);
                    int a_at = sessTab.getApplicationType(a_sid);

                    String a_username = state.getUserRegistry().getUsername(a_uid);

                    OutgoingMessage pmsg =
                            new OutgoingMessage(23,
                                                a_sid
                                                , a_at, a_uid, a_username);
                    connection.send(pmsg);
                }
            }

            // now notify the newly logged in Client about existing session
            int sessionNo = sessTab.getCount();

            for (int i = 0; i < sessionNo; i++) {
                int uid = sessTab.getMasterAt(i);
                if (uid != 0 && sessTab.isActiveAt(i)) {
                    int sid = sessTab.getSessionIdAt(i);
                    int at = sessTab.getApplicationTypeAt(i);
                    String sessionUsername =
                            state.getUserRegistry().getUsername(uid);

                    // send MASTER message
                    OutgoingMessage masterMessage =
                            new OutgoingMessage(
                        25, sid, at, uid, sessionUsername);

                    connection.send(masterMessage);
                }
            }
        }
        state.getOnlineUsers().update();
    }

    /**
     * Called when a LogoutMessage comes.
     * Logs the user out and finishes all his applications.
     * @param message the LogoutMessage received.
     */
    public void handleLogout(LogoutMessage message) {
        Log.info.log(
            "ServerProtocol." + userId + ".handleLOGOUT(" + message +
            ")", 2);

        int uId = message.getUid();

        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleLOGOUT()" +
                ": user not logged!", 2);
            return;
        }

        if (uId != userId) {
            Log.warning.log(
                "ServerProtocol.handleLOGOUT(): wrong UID!",
                2);
        }

        synchronized(state) {
            disconnect(52);
        }
        state.getOnlineUsers().update();
    }

    /**
     * Notifies the listener that the connection of this user was closed.
     * @param event connectionClosed event.
     */
    public void handleConnectionClosed(ConnectionClosedEvent event) {
        listener.connectionClosed(userId);
    }

    /**
     * Receives a BROADCAST message and sends it to every Uid specified.
     * For every user, test if there is a connected client.  If so, send
     * the message to it.
     * @param message the broadcast message to send.
     */
    public void handleBroadcast(BroadcastMessage message) {
        byte[] data = message.getData();
        int localAddress = message.getAddress();
        int[] uidTable = message.getUids();
        ClientConnection uidClient;

        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleBROADCAST()" +
                ": user not logged!", 2);
            return;
        }

        if (localAddress == -7) {
            for (int i = 0; i < uidTable.length; i++) {
                int aUid = uidTable[i];
                uidClient = clients.getConnection(aUid);
                EventMessage msgToSend =
                        new EventMessage(-7, data);
                if (uidClient != null) {
                    uidClient.send(msgToSend);
                }
            }

            return;
        }

        // send EVENT message
        int at = state.getApplicationTable().getSessionId(localAddress);
        for (int i = 0; i < uidTable.length; i++) {
            int aUid = uidTable[i];
            int aLocalAddress = state.getApplicationTable().getApplicationId(at, aUid);
            uidClient = clients.getConnection(aUid);

            EventMessage msgToSend =
                    new EventMessage(aLocalAddress, data);
            if (uidClient != null) {
                uidClient.send(msgToSend);
            }
        }
    }

    /**
     * This receives a <i>RESET</i> message from a client and simply turns down
     * the application in case (which is supposed to be the one who sent the
     * message originally).  This message must be only accepted if it is sent
     * by one of the applications from the same User. If it was sent by other
     * users the message is discarded with a warning. Also if the target
     * application is already enabled the request is discarded, too.
     * @param message the ResetMessage to handle.
     */
    public void handleReset(ResetMessage message) {
        int sid = message.getSessionId();

        Log.info.log("ServerProtocol: handleRESET message received with SID " +
                   sid, 2);

        if (!logged) {
            Log.warning.log(
                "ServerProtocol." + userId + ".handleRESET()" +
                ": user not logged!", 2);
            return;
        }

        synchronized (state) {

            if (!state.getApplicationTable().isInSession(sid, userId)) {
                // The user has to be in that session to perform a RESET
                Log.warning.log(
                    "ServerProtocol." + userId + ".handleRESET(): user did not launch application",
                    2);
                return;
            }
            else {

                // The user already uses the session so we get the AID
                int aid = state.getApplicationTable().getApplicationId(sid, userId);

                if (state.getApplicationTable().isEnabled(aid)) {

                    Log.warning.log(
                        "ServerProtocol." + userId + ".handleRESET(): application " +
                        aid + " already enabled",
                        2);
                    return;
                }
                finishApplication(aid);
            }
        }
    }

    /**
     * Finishes an application.<br>
     * If the application is not the last one of its session and its owner
     * is not the session master, only the application is removed.
     * Otherwise the session and its applications are deleted from the
     * tables, and a FINISH message is sent to every client if the session
     * was active.
     * @param aid the AID of application to finish.
     */
    public void finishApplication(int aid) {
        // get parameters
        int sid = state.getApplicationTable().getSessionId(aid);
        int ownerUid = state.getApplicationTable().getOwner(aid);
        state.getSessionTable().getMaster(sid);
        boolean finishedSess = state.getSessionTable().isActive(sid);
        boolean finishedApp = state.getApplicationTable().isEnabled(aid);
        boolean finishedlastApp = state.getApplicationTable().isLastInSession(aid);
        int master = state.getSessionTable().getMaster(sid);
        int at = state.getSessionTable().getApplicationType(sid);
        String appli = null;

        if (!finishedlastApp && master != ownerUid) {
            // remove only the application
            Log.info.log(
                "ServerProtocol.finish(): Application " + aid + " deleted",
                2);

            if (finishedApp) {
                if (finishedApp) {
                    Log.info.logLeave(
                        state.getUserRegistry().getUsername(userId), userId, state.getUserRegistry().getUsername(master), master, at, sid, aid, "NI", "OK", new Date());
                }

                clients.getSessionClients().removeApplication(aid);

                OutgoingMessage finishMessage =
                        new OutgoingMessage(24, sid, at, userId,
                                            "");
                sendToAll(finishMessage);
            }
        }
        else {

            // remove the session and all applications if running
            if (!finishedlastApp) {
                Enumeration appsList = state.getApplicationTable().getApplications(sid);

                while (appsList.hasMoreElements()) {
                    int aloopAid = ( (Integer) appsList.nextElement()).intValue();
                    if (state.getApplicationTable().isEnabled(aloopAid)) {
                        int finishedUid = state.getApplicationTable().getOwner(aloopAid);
                        Log.info.logLeave(
                            state.getUserRegistry().getUsername(finishedUid), finishedUid, state.getUserRegistry().getUsername(master), master, at, sid, aloopAid, "NI", "OK", new Date());
                    }
                }
            }

            if (finishedApp) {
                Log.info.logLeave(
                    state.getUserRegistry().getUsername(userId), userId, state.getUserRegistry().getUsername(master), master, at, sid, aid, "NI", "OK", new Date());
            }
            Log.info.log(
                "ServerProtocol.finish(): Session " + sid + " closed",
                2);

            // delete from tables
            state.getApplicationTable().removeSession(sid);
            state.getSessionTable().removeSession(sid);

            if (finishedSess) {
                clients.getSessionClients().removeSession(sid);

                // send FINISH message
                OutgoingMessage finishMessage =
                        new OutgoingMessage(24, sid, at, 0,
                                            "");

                Log.info.logSessionEnd(
                    state.getUserRegistry().getUsername(userId), userId, at, sid, "OK", new Date());

                sendToAll(finishMessage);
            }
        }
    }

    /**
     * @see unnamed.BaseProtocol#disconnect(int)
     * @param code the DISCONNECT mode
     */
    public void disconnect(int code) {
        // gets all application of the user
        Vector appVector = state.getApplicationTable().getUserApplications(userId);
        clients.removeClient(userId);

        for (int i = 0; i < appVector.size(); i++) {
            int aiAid = ( (Integer) appVector.elementAt(i)).intValue();

            // removes all the applications
            finishApplication(aiAid);
        }

        listener.unregister(userId);
        state.getOnlineUsers().remove(userId);

        logged = false;

        String disconnectUsername = state.getUserRegistry().getUsername(userId);

        OutgoingMessage logoutMessage =
                new OutgoingMessage(27, 0, 0, userId,
                                    disconnectUsername);
        sendToAll(logoutMessage);

        switch (code) {
            case 43:
                Log.info.logLogout(
                    state.getUserRegistry().getUsername(userId), userId, "CONNECTION_BROKEN",
                    new Date());
                break;
            case 52:
                Log.info.logLogout(
                    state.getUserRegistry().getUsername(userId), userId, "OK", new Date());
                break;
            case 53:
                Log.info.logLogout(
                    state.getUserRegistry().getUsername(userId), userId, "TIMEOUT", new Date());
                break;
        }

        state.getUserRegistry().removeUser(
            userId);
    }

    private void sendToAll(ControlMessage controlMessage) {
        Enumeration allClients = clients.getConnections();
        while (allClients.hasMoreElements()) {
            ((ClientConnection) allClients.nextElement()).send(
                controlMessage);
        }
    }

    private void sendToOthers(ControlMessage controlMessage) {
        Enumeration allClients = clients.getConnections();
        while (allClients.hasMoreElements()) {
            ClientConnection conn = (ClientConnection) allClients.nextElement();
            if (conn != connection) {
                Log.info.log(
                    "ServerProtocol.sendControl(): sending update",
                    2);
                conn.send(
                    controlMessage);
            }
        }
    }

    /**
     * Needed for Protocol's interface.  Does nothing.
     */
    public void tick() {

    }

    private static synchronized int allocateAid() {
        return nextAid++;
    }

    private static synchronized int allocateSid() {
        return nextSid++;
    }
}
