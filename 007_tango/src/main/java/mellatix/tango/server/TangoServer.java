/*
 * Runs the server. main checks the expiration date and the arguments, sets up logging, binds the
 * listening socket and starts the thread whose run loop accepts clients. run builds one
 * communication thread, one database thread, a shared timeout and a shared user registry, and
 * hands them to a writer/reader thread pair created for each accepted socket. passwordMode is a
 * static flag that main must set before srv.start(), since run reads it once when it builds the
 * database thread.
 */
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
 * Accept connections on port and start new threads.
 * Creates all structures (threads).
 * for password-protected operation, it needs passwordfile in a format:
 *      username:encpassword:status:fullname
 */
public final class TangoServer extends Thread{
    private static final String CL="TangoServer";
    /**
     * Set to true by main only when the password file given exists.
     */
    private static boolean passwordMode=false;

    // end of the evaluation period
    private static GregorianCalendar expirationDate=
                new GregorianCalendar(1999,6,1,0,0,0);
    public static GregorianCalendar expirationDate(){return TangoServer.expirationDate;}

    private int port;
    private ServerSocket socket;

    /**
     * constructor
     */
    public TangoServer(int port) throws IOException {
	    // Binding happens here, so a port already in use fails in main before any thread starts.
	    // With port 0 the system picks a free port, and getLocalPort records the real one.
	    this.socket = new ServerSocket(port);
	    this.port = socket.getLocalPort();
    }

    /**
     * run Tango Server
     */
    public void run() {
        try {
            ComThread com = new ComThread(); // start communication structures
            DbThread db = new DbThread(passwordMode);
            // One timeout object, tied to com, is shared by every connection.
            Timeout server_timeout = new Timeout(300000,com);

            // A single registry shared by all connections.
            UserRegistry users=new UserRegistry();
            com.start();
            db.start();
            while (true) {   // run forever
                Socket sock = socket.accept();
                // Checked for each connection as well as at startup, so a server still running
                // past the date stops at the next client; break ends the accept loop and run.
                if(expirationDate.before(new GregorianCalendar())) {
                    Log.err.println("evaluation period expired!: terminating",2);
                    break;
                }
                Log.out.println("accepted connection from: " + socketToString(sock),2);

                try {
                    ThreadOut tOut = new ThreadOut(sock);
                    new ThreadIn(com, db, tOut, sock, server_timeout,users);
                    // connection threads
                    // will start themselves
                } catch(Exception e) {
                    // a connection that fails to start is dropped alone
                    Log.err.println("connection error: "+e,1);
                    sock.close();
                }
            }
        } catch(Exception e) {
            Log.err.println("server error: "+e,1);
            e.printStackTrace(Log.err);
        }
    }

    /**
     * formats the socket as [host:port]
     */
    static String socketToString(Socket sock)
    {
        // Example: a client on port 5000 gives [hostname:5000]. getHostName may need a reverse
        // name lookup.
        return "[" + sock.getInetAddress().getHostName() + ":" + sock.getPort() + "]";
    }

    /**
     * formats the server as TangoServer[port]
     */
    public String toString() {
        return "TangoServer[" + port + "]";
    }

    /**
     * checks the admission and starts the TangoServer thread
     */
    public static void main(String[] args) {
        int tport=-1;
        Thread srv=null;

        // Exit codes: 3 for an expired date, 2 for bad arguments or an unopenable log file, and 1
        // for a port that cannot be bound or a missing password file.
        if(expirationDate.before(new GregorianCalendar())) {
            System.err.println("TangoServer: evaluation period expired!: terminating");
            System.err.println("TangoServer: (to renew the license contact support@vendor.example)");
            System.exit(3);
        }

		if (args.length < 2) {
		    System.err.println("TangoServer: incorrect number of parameters!");
		    System.err.println("TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
            System.exit(2);
		}
        try {
            tport=Integer.parseInt(args[0]);
        } catch (NumberFormatException nfe) {
            System.err.println("TangoServer: malformed <port#>!");
		    System.err.println("TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
            System.exit(2);
        }
        try {
            Log.init(args[1],0);
        } catch (IOException ioe) {
            System.err.println("TangoServer: file \""+args[1]+"\" cannot be open!");
		    System.err.println("TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
            System.exit(2);
        }
        // Host name and address are used only in the startup record; if they cannot be resolved,
        // both stay null.
        String hostname=null;
        String hostIP=null;
        try {
	        hostname=InetAddress.getLocalHost().getHostName();
            hostIP=InetAddress.getLocalHost().getHostAddress();
	    } catch (Exception e) {
            hostname=null;hostIP=null;
        }
		try {
			srv = new TangoServer(tport);
		}
        catch (IOException ioe) {
            System.err.println("TangoServer: cannot start server on port "+tport+"!");
            System.exit(1);
        }
		// The optional third argument chooses the mode: without it no passwords are checked, and
		// with it the file must exist or the server exits.
		if (args.length<3) {
	        Log.out.println("TangoServer: no password file specified, switching to 'no passwords' mode",2);
			Log.out.printSERVER_INIT("1.04",hostname,hostIP,tport,"NONE","ExampleOrg","support@vendor.example",expirationDate.getTime(),"OK",new Date());
	    }
		else {
            File pwdfile=new File(args[2]);
            if (pwdfile.exists()) {
	    	    Log.out.println("TangoServer: passwords from "+args[2]+" file used",2);
	    		passwordMode=true;
                Log.out.printSERVER_INIT("1.04",hostname,hostIP,tport,args[2],"ExampleOrg","support@vendor.example",expirationDate.getTime(),"OK",new Date());
       		}
			else {
		        Log.err.println("TangoServer: password file "+args[2]+" does not exist, cannot proceed");
				Log.err.printSERVER_INIT("1.04",hostname,hostIP,tport,args[2],"ExampleOrg","support@vendor.example",expirationDate.getTime(),"FAILED",new Date());
                System.exit(1);
			}
		}
		srv.start();
    }
}
