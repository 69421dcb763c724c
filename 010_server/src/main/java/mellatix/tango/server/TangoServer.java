package mellatix.tango.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.GregorianCalendar;

import mellatix.tango.structures.UserRegistry;
import mellatix.tango.test.Log;
import mellatix.tango.threads.ComThread;
import mellatix.tango.threads.DbThread;
import mellatix.tango.threads.ThreadIn;
import mellatix.tango.threads.ThreadOut;
import mellatix.tango.threads.Timeout;

/**
 * This is an implementation of a multithreaded,
 * TCP/IP wisdom-server that defines the 'Tango Server';
 *
 * It has none, one, or many clients, each run
 * on a separate computer and using its own internet socket.
 * Each accepted client is assigned a pair of threads that 
 * will interact with the client's application.
 * 
 * It is recommended that the server is run in the 'password' 
 * mode with a file specified by <code>passwdFile</code> parameter,
 * so that password-protected changin of the information/discussion
 * set (tree mode and password mode) can be made. 
 * Password file can be modified online, i.e. user accunts are 
 * added or deleted while the wisdom is running.
 * 
 * For testing purposes only, the nu-password runing mode is provided.
 *
 *
 * <pre>Usage: java TangoServer port_number log_name [passwdFile]</pre>
 *
 */
public final class TangoServer extends Thread {
	private static final String CL = "TangoServer";

	private static boolean passwordMode;

    /* Evaluation period until */
    private static GregorianCalendar expirationDate = 
		new GregorianCalendar(1999, 6, 1, 0, 0, 0);

    /** Evaluation period until */
	public static GregorianCalendar expirationDate() {return expirationDate;}

	/** Server port number */
	private int port;

	/** The server socket */
	private ServerSocket socket;


	/**
	 * The server constructor.
	 *
	 * @param port Local port number <code>int</code>
	 */
	public TangoServer(int port) throws IOException {
		socket = new ServerSocket(port);
		this.port = socket.getLocalPort();
	}


    /**
	 * The main body of the TangoServer thread:
	 * waits for clients to connect.
	 * Each client gets a configuration of threads:
     * <pre>
	 *     TangoServer --&gt; ComThread[userName] --&gt; ThreadIn[userName]
	 *                                           --&gt; ThreadOut[userName]
     * </pre>
	 *
	 * Note, that it is a responsibility of the <code>ThreadIn</code>,
	 * to register its user, hence this is not done here.
	 * <code>ComThread</code> goes alive
	 * and proceeds unregistered, until user identifies into the system.
	 *
	 */
	public void run() {
		ComThread com; // user communication thread
		ThreadIn tin; // input thread
		ThreadOut tout; // output thread
		DbThread dbt = null;
		Timeout tc = null;

		try {
			com = new ComThread();
			dbt = new DbThread(passwordMode);
			tc = new Timeout(300000, com);
			UserRegistry ur = new UserRegistry();
			com.start();
			dbt.start();

			while(true) {
				// wait for a new client connection:
				Socket clientSocket = socket.accept();

				// check if the evaluation period has expired:
				if (expirationDate.before(new GregorianCalendar())) {
					Log.err.println("evaluation period expired!: terminating", 2);
					return;
				}
				
				// client connected:
				Log.out.println("accepted connection from: " + 
						socketToString(clientSocket), 2);

				// start up new threads; a failed connection is dropped alone:
				try {
					tout = new ThreadOut(clientSocket);
					tin = new ThreadIn(com, dbt, tout, clientSocket, tc, ur);
				} catch (Exception e) {
					Log.err.println("connection error: " + e, 1);
					clientSocket.close();
				}
			}
		}

		catch(Exception e) {
			Log.err.println("server error: " + e, 1);
			e.printStackTrace(Log.err);
		}
	}


	/** Utility: converts socket to a string
	 * containing name and number of the accepted connection.
	 *
	 * @return String representation of a client's socket.
	 */
	static String socketToString(Socket connectionSocket) {
		return "[" + connectionSocket.getInetAddress().getHostName() +
		":" + connectionSocket.getPort() + "]";
	}


	/**
	 * The string representation of a TangoServer.
	 *
	 * @return server name.
	 */
	public String toString() {
		return "TangoServer[" + port + "]";
	}


	/**
	 * Demo TangoServer main function:
	 * <pre>Usage: java mellatix.tango.server.TangoServer port_number log_name [passwdFile]</pre>
	 *
	 * @param argv program arguments -- port number and log file.
	 */
	public static void main(String argv[]) {
		int port, exitCode;
		String hostname, ip;
		
		// (optional) license management: set the server expiration date:
		if (expirationDate.before(new GregorianCalendar())) {
			System.err.println("TangoServer: evaluation period expired!: terminating");
			System.err.println("TangoServer: (to renew the license contact licensing@university.example)");
			System.exit(3);
		}

		if (argv.length < 2) {
			System.err.println("TangoServer: incorrect number of parameters!");
			System.err.println("TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
			System.exit(2);
		}

		// check if the port number is present:
		port = -1;
		exitCode = 2;
		try {
			port = Integer.parseInt(argv[0]);
		}
		catch (NumberFormatException nfe) {
			System.err.println("TangoServer: malformed <port#>!");
			System.err.println("TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
			System.exit(exitCode);
		}

		// check if the log file is present:
		try {
			Log.init(argv[1], 0);
		}
		catch (IOException e) {
			System.err.println("TangoServer: file \"" + argv[1] + "\" cannot be open!");
			System.err.println("TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
			System.exit(2);
		}
		
		// registration session
		Thread l = null;
		hostname = null;
		ip = null;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception hex) {
			hostname = null;
			ip = null;
		}	
		
		// proceed:
		try {
			l = new TangoServer(port);
		}
		catch (IOException s) {
			System.err.println("TangoServer: cannot start server on port " + port + "!");
			exitCode = 1;
			System.exit(exitCode);
		}

		// check password file existence:
		if (argv.length < 3) {
			passwordMode = false;
			Log.out.println("TangoServer: no password file specified, switching to 'no passwords' mode", 2);
			// registration: OK
			Log.out.printSERVER_INIT("1.1", hostname, ip, port, "NONE", "vendor.example", 
					"contact@vendor.example", expirationDate.getTime(), "OK", new Date());
		}
		else {
			if (new File(argv[2]).exists()) {
				passwordMode = true;
				Log.out.println("TangoServer: passwords from " + argv[2] + " file used", 2);
				// registration: OK
				Log.out.printSERVER_INIT("1.1", hostname, ip, port, argv[2], "vendor.example", 
						"contact@vendor.example", expirationDate.getTime(), "OK", new Date());

			}
			else {
				Log.err.println("TangoServer: password file " + argv[2] + " does not exist, cannot proceed"); 
				// registration: FAILED
				Log.err.printSERVER_INIT("1.1", hostname, ip, port, argv[2], "vendor.example", 
						"contact@vendor.example", expirationDate.getTime(), "FAILED", new Date());
				exitCode = 1;
				System.exit(exitCode);
			}
		}

		// the server is running:
		l.start();
	}

}
