package mellatix.tango.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import mellatix.tango.meta.TangoMetaAgent;
import mellatix.tango.meta.TangoMetaClient;
import mellatix.tango.structures.UserRegistry;
import mellatix.tango.test.Log;
import mellatix.tango.threads.ComThread;
import mellatix.tango.threads.DbThread;
import mellatix.tango.threads.ThreadIn;
import mellatix.tango.threads.ThreadOut;
import mellatix.tango.threads.Timeout;

public final class TangoServer extends Thread implements TangoMetaClient 
{ static private final String CL = "TangoServer";

  static private final String Version = "2.0.2.1";

  static private boolean passwordMode = false;
  static private String passwordFileName = null;

  private int port;
  private ServerSocket socket;

  /** Creates a Server listening on the given port */
  public TangoServer(int port) throws IOException {
    socket = new ServerSocket(port);
    // Reads back the bound port, so a port argument of 0 reports the port the system actually
    // picked.
    this.port = socket.getLocalPort();
  } // TangoServer

  /** listen for new connections and start a thread for each connection */
  public void run() {
    try {
      //A com thread to RECEIVE all messages
      ComThread comThread = 
	new ComThread();
      //A DB thread for the DB operations
      DbThread dbThread = 
	new DbThread(passwordMode, passwordFileName);
      //A timeout thread (300000ms = 5mins)
      Timeout timeout = new Timeout(300000, comThread);
      //A registry of connected users.
      UserRegistry userRegistry = new UserRegistry();

      //Start threads.
      comThread.start();
      // One ComThread, DbThread, Timeout and UserRegistry are shared by every connection. They are
      // created once, before the first accept.
      dbThread.start();

      // Only an exception leaves this loop. A failed accept therefore stops all further
      // connections; run() logs the error and returns. A connection that fails to start is
      // dropped alone.
      while (true) {
	//Accept a socket from a given client.
	Socket client = socket.accept();
        Log.out.println("accepted connection from: "+socketToString(client),2);
	try {
	  //Start a output thread to that client.
	  ThreadOut threadOut = new ThreadOut(client);
	  //Start an input thread from that client.
	  ThreadIn threadIn =
	    new ThreadIn(comThread, dbThread, threadOut, client, timeout,
			 userRegistry);
	} catch (IOException e) {
	  Log.err.println("connection error: " + e,1);
	  client.close();
	}
      }
    } catch (Exception e) {
      Log.err.println("server error: " + e,1);
      e.printStackTrace(Log.err);
    }
  } // run

  public void metaRegister(String metaServer, int metaPort) 
    throws IOException
  { TangoMetaAgent agent = 
      new TangoMetaAgent(this, metaServer, metaPort);
  } // metaRegister

  /**
   * getHostName may do a reverse DNS lookup, so logging a new connection can block.
   */
  static String socketToString(Socket socket) {
    return "[" + socket.getInetAddress().getHostName() + ":"
      + socket.getPort() + "]";
  } // socketToString

  /** Returns a description of the receiver. */
  public String toString() {
    return "TangoServer[" + port + "]";
  } // toString

  /** Creates a new server listening on a socket. */
  static public void main(String[] args)
  {
    // The password file is an optional third argument, and anything past it is ignored.
    if (args.length < 2)  {
      System.err.println("TangoServer: incorrect number of parameters!");
      System.err.println(
        "TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
      System.exit(2);
    }

    int port = -1;

    try  { port = Integer.parseInt(args[0]); }
    catch (NumberFormatException e)
    { System.err.println("TangoServer: malformed <port#>!");
      System.err.println(
        "TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
      System.exit(2);
    }

    try { Log.init(args[1], 0); }
    catch (IOException e)
    { System.err.println("TangoServer: file \"" + args[1] + "\" cannot be open!");
      System.err.println(
        "TangoServer: Usage: main(<port#>,<logFile>,[passwordFile])");
      System.exit(2);
    }

    TangoServer server = null;
    String machineName=null;
    String machineIP=null;
    // If the local host lookup fails, name and IP stay null and are logged as null in the init
    // records.
    try {
      machineName=InetAddress.getLocalHost().getHostName();
      machineIP=InetAddress.getLocalHost().getHostAddress();
    }
    catch (Exception e) { }

    //Initialize the license manager.
    try
      {
	// The license is checked before the port is bound. A license failure exits with code 3,
	// distinct from 2 for bad arguments and 1 for startup failures.
	LicenseManager.init();
      }
    catch (Exception e)
      {
	Log.err.printSERVER_INIT
	  (Version,machineName,machineIP,port,"UNDEFINED",
	   "vendor.example","support@vendor.example","UNDEFINED","UNDEFINED","FAILED_NO_LICENSE",new Date());
	System.exit(3);
      }
    //If the license is not valid, exit with code 3.
    if (! LicenseManager.getInstance().isValid())
      {
	Log.err.printSERVER_INIT
	  (Version,machineName,machineIP,port,"UNDEFINED",
	   "vendor.example","support@vendor.example","UNDEFINED","UNDEFINED","FAILED_INVALID_LICENSE",new Date());
	System.exit(3);
      }
    //Compute some elements for the license.
    String exDate="UNLIMITED";
    String allowedUsersPerServer="UNLIMITED";
    // License type 4 reports both an expiration date and a user limit, and type 2 only a user
    // limit. Any other type logs both as UNLIMITED.
    if (LicenseManager.getInstance().getLicenseType()==4)
      {
	exDate=LicenseManager.getInstance().getExpirationDate().getTime().toString();
	allowedUsersPerServer=String.valueOf(LicenseManager.getInstance().getAllowedUsers());
      }
    else if(LicenseManager.getInstance().getLicenseType()==2)
      {
	allowedUsersPerServer=String.valueOf(LicenseManager.getInstance().getAllowedUsers());
      }

    //Initialize the server. Can fail here if the port is already taken.
    try  { server = new TangoServer(port); port = server.port; } // listen on port, the bound one reported
    catch (IOException e)
    { Log.err.printSERVER_INIT
	(Version,machineName,machineIP,port,"UNDEFINED",
	 "vendor.example","support@vendor.example",exDate,allowedUsersPerServer,"FAILED_PORT_BUSY",new Date()); 
      System.exit(1);
    }

    //Read password information.
    if (args.length < 3)
    { Log.out.println(
        "TangoServer: no password file specified, switching to 'no passwords' mode",
        2);
      Log.out.printSERVER_INIT
	(Version,machineName,machineIP,port,"NONE",
	 "vendor.example","support@vendor.example",exDate,allowedUsersPerServer,"OK",new Date());
    }
    else if (new File(args[2]).exists())
    { Log.out.println("TangoServer: passwords from " + args[2] + " file used",
        2);
      // These statics must be set before server.start(), because run() reads them when it builds
      // the DbThread. The socket is already bound at this point, so a busy port is reported before
      // a missing password file.
      passwordMode = true;
      passwordFileName = args[2];
      Log.out.printSERVER_INIT
	(Version,machineName,machineIP,port,args[2],
	 "vendor.example","support@vendor.example",exDate,
	 allowedUsersPerServer,"OK",new Date());
    }
    else
    { Log.err.println("TangoServer: password file " + args[2] + " does not exist, cannot proceed",
        2);
      Log.err.printSERVER_INIT
	(Version,machineName,machineIP,port,args[2],
	 "vendor.example","support@vendor.example",exDate,allowedUsersPerServer,
	 "FAILED_NO_PASSWDFILE",new Date());
      System.exit(1);
    }

    //Register at the meta server.
    String metaClient = "registration.vendor.example";
    int metaPort = 8832;
    // Registration failure is logged but not fatal; the server still starts below.
    try
      {
	server.metaRegister(metaClient,metaPort);
	Log.out.printSERVER_REGISTER(metaClient,metaPort,
				     "OK",new Date());
      }
    catch (IOException ioe2)
      {
	Log.err.printSERVER_REGISTER
	  (metaClient,metaPort,"FAILED_CANNOT_CONNECT",new Date());
        Log.out.println("TangoServer: cannot register at: "+metaClient+":"+
			metaPort+"!",2);
      }
    //Start the server.
    server.start();
  } // main

}  // TangoServer
