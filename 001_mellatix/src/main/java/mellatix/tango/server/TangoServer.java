/*
 * Starts a TCP server whose main method checks its arguments, opens the log, checks the license,
 * binds the socket, picks password mode, registers with a remote host and only then starts the
 * server thread. Each startup outcome is written as one status record, and failures exit with code
 * 2 for bad arguments, 3 for license problems and 1 for a busy port or a missing password file.
 * The thread's run method builds one queue, checker, limiter and tracker and hands those same
 * instances to a new ConnectionHandler for every accepted socket.
 */
package mellatix.tango.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import unnamed.ClientConnection;
import unnamed.ConnectionHandler;
import unnamed.ConnectionLimiter;
import unnamed.License;
import unnamed.Log;
import unnamed.PasswordChecker;
import unnamed.RegistrationTask;
import unnamed.RequestQueue;
import unnamed.ServerContract;
import unnamed.SessionTracker;

/**
 * Runs as its own thread: the constructor only binds the socket, and connections are accepted once
 * start invokes run.
 */
public final class TangoServer extends Thread implements ServerContract {

    public static final String serverName = "TangoServer";
    public static final String version = "2.0.1.1";
    /**
     * Static so that main can set it before the thread starts; run reads it and passwordFile when
     * building the PasswordChecker. It stays false unless main finds an existing password file.
     */
    public static boolean passwordsEnabled;
    public static String passwordFile = null;
    /**
     * Holds the bound port, not the requested one, so a request for 0 ends up holding the port the
     * system picked.
     */
    public int port;
    public ServerSocket serverSocket;

    /**
     * An IOException from binding, such as a busy port, reaches main, which logs FAILED_PORT_BUSY
     * and exits with 1.
     */
    public TangoServer(int port) throws IOException {

        // opens a new server socket on the specified port
        this.serverSocket = new ServerSocket(port);
        // extract my port number (can differ from the parameter if port == 0)
        this.port = serverSocket.getLocalPort();
    }

    public void run() {

        // create and put into action all my dependencies
        RequestQueue queue = null;
        PasswordChecker checker = null;
        ConnectionLimiter limiter = null;
        SessionTracker tracker = null;
        try {
            // These four objects are created once per server and shared by every connection; the
            // limiter is also given the queue.
            queue = new RequestQueue();
            checker = new PasswordChecker(passwordsEnabled, passwordFile);
            limiter = new ConnectionLimiter(300000, queue);
            tracker = new SessionTracker();
            // Queue and checker are started before the loop, so they are already running when the
            // first connection is handed to them.
            queue.start();
            checker.start();

            // The loop ends only through an exception. A failure in accept() stops accepting for
            // the whole server; a single connection that fails to start is dropped alone.
            for (;;) {
                // accepts connection
                Socket socket = serverSocket.accept();
                // describeSocket may do a reverse DNS lookup, so this line can pause before the
                // connection is set up.
                Log.info.log("accepted connection from: " + describeSocket(socket), 2);
                try {
                    ClientConnection conn = new ClientConnection(socket);
                    // The handler is not stored anywhere, so any work it does must begin from its
                    // constructor.
                    new ConnectionHandler(
                            queue, checker, conn, socket, limiter, tracker);
                } catch (Exception e) {
                    Log.error.log("connection error: " + e, 1);
                    // The socket is closed only when setup fails; on success it is left open for
                    // the connection and handler.
                    socket.close();
                }
            }
        } catch (Exception e) {
            // Any exception reaching here, including a failed accept, ends run and with it the
            // server thread.
            Log.error.log("server error: " + e, 1);
            e.printStackTrace(Log.error);
            return;
        }

    }

    /**
     * Exceptions from RegistrationTask propagate to the caller; main catches the IOException and
     * keeps starting up.
     */
    public void register(String host, int port) throws IOException {
        new RegistrationTask(this, host, port);
    }

    public static String describeSocket(Socket s) {
        // Uses the remote end's port, so a client on 54321 appears as "[hostname:54321]".
        return ("[" + s.getInetAddress().getHostName() + ":" + s.getPort() + "]");
    }

    public String toString() {
        // Shows the bound port, for example TangoServer[8080].
        return "TangoServer[" + port + "]";
    }

    public static void main(String args[]) {

        // we define our basic parameters

        // 1st parameter means: port number for the TangoServer
        int port = -1;

        // Port and log file are required and the password file is optional; fewer than two
        // arguments exits with 2.
        if (args.length < 2) {
            System.err.println("TangoServer: incorrect number of parameters!");
            System.err.println("TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
            System.exit(2);
        }

        try {
            // A port of 0 makes the constructor pick a free port; once bound, the status records
            // log ts.port.
            port = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            System.err.println("TangoServer: malformed <port#>!");
            System.err.println("TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
            System.exit(2);
        }

        // starts logging to args[1]
        try {
            Log.open(args[1], 0);
        } catch (IOException e) {
            System.err.println("TangoServer: file \"" + args[1] + "\" cannot be open!");
            System.err.println("TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
            System.exit(2);
        }

        // and we have something to connect the client to
        TangoServer ts = null;

       // If the local host cannot be resolved, both values stay null and are passed as such into
       // every status record.
       String localhost = null;
       String localaddress = null;
        try {
            localhost = InetAddress.getLocalHost().getHostName();
            localaddress = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            localhost = null;
            localaddress = null;
        }

        // A license that fails to load or is invalid is reported with "UNDEFINED" expiry and limit
        // and exits with 3. The port logged is still the requested one because nothing is bound
        // yet.
        try {
            License.load();
        } catch (Exception e) {
            // exit due to missing license
            Log.error.logStatus(
                    TangoServer.version,
                    localhost,
                    localaddress,
                    port,
                    "UNDEFINED",
                    "Acme Software",
                    "support@vendor.example",
                    "UNDEFINED",
                    "UNDEFINED",
                    "FAILED_NO_LICENSE",
                    new Date());
            System.exit(3);

        }

        if (!License.getInstance().isValid()) {
            // exit due to invalid license
            Log.error.logStatus(
                    TangoServer.version,
                    localhost,
                    localaddress,
                    port,
                    "UNDEFINED",
                    "Acme Software",
                    "support@vendor.example",
                    "UNDEFINED",
                    "UNDEFINED",
                    "FAILED_INVALID_LICENSE",
                    new Date());
            System.exit(3);

        }

        // Both default to "UNLIMITED"; type 4 fills in both, type 2 only the limit, any other type
        // keeps both defaults. For a type 2 license with limit 50 the record shows expiry
        // "UNLIMITED" and limit "50".
        String expiry = "UNLIMITED";
        String limit = "UNLIMITED";
        if (License.getInstance().getType() == 4) {
            expiry = License.getInstance().getExpiry().getTime().toString();
            limit = String.valueOf(License.getInstance().getLimit());
        }
        else
        if (License.getInstance().getType() == 2)
            limit = String.valueOf(License.getInstance().getLimit());


        try {
            ts = new TangoServer(port);
            // From here on the status records carry the actual bound port, so an argument of 0 is
            // logged as the chosen port.
            port = ts.port;
        } catch (IOException e) {
            Log.error.logStatus(
                    TangoServer.version,
                    localhost,
                    localaddress,
                    port,
                    "UNDEFINED",
                    "Acme Software",
                    "support@vendor.example",
                    expiry,
                    limit,
                    "FAILED_PORT_BUSY",
                    new Date());
            System.exit(1);
        }

         // now we know if start up was OK

        if (args.length < 3) {
            // Without a third argument passwordsEnabled stays false and the status record names
            // "NONE" as its password source.
            Log.info.log("TangoServer: no password file specified, switching to 'no passwords' mode",
                    2);
            Log.info.logStatus(
                    TangoServer.version,
                    localhost,
                    localaddress,
                    port,
                    "NONE",
                    "Acme Software",
                    "support@vendor.example",
                    expiry,
                    limit, 
                    "OK",
                    new Date());
            
            
        } else {
            File f = new File(args[2]);
            // Only the file's existence is checked here; the path is handed on unchanged through
            // passwordFile.
            if (f.exists()) {
                Log.info.log("TangoServer: passwords from " + args[2] + " file used", 2);
                // These statics must be set before ts.start below, because run reads them when it
                // creates the checker.
                passwordsEnabled = true;
                passwordFile = args[2];
                Log.info.logStatus(
                        TangoServer.version,
                        localhost,
                        localaddress,
                        port,
                        args[2],
                        "Acme Software",
                        "support@vendor.example",
                        expiry,
                        limit,
                        "OK",
                        new Date());
            } else {
                Log.error.log("TangoServer: password file " + args[2] + " does not exist, cannot proceed",
                        2);
                Log.error.logStatus(
                        TangoServer.version,
                        localhost,
                        localaddress,
                        port,
                        args[2],
                        "Acme Software",
                        "support@vendor.example",
                        expiry,
                        limit,
                        "FAILED_NO_PASSWDFILE",
                        new Date());
                System.exit(1);
            }

        }

        String host = "registration.vendor.example";
        int registrationPort = 8832;

        try {
            // A failed registration does not stop startup: it is logged as both a registration
            // record and an info line, and the server still starts.
            ts.register(host, registrationPort);
            Log.info.logRegistration(host, registrationPort, "OK", new Date());
        } catch (IOException e) {
            // report the error 
            Log.error.logRegistration(host, registrationPort, "FAILED_CANNOT_CONNECT", new Date());            
            Log.info.log("TangoServer: cannot register at: " +
                    host + ":" + registrationPort + "!", 2);
        }
        // start the show...
        ts.start();

    }
}
