package mellatix.tango.structures;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.test.Log;
import mellatix.tango.threads.DemonThreadIn;
import mellatix.tango.threads.ThreadOut;

/** Entity class in Control Application. The objects of this class define
  * entities on the upper level of connection. The CA commmunicates via
  * this CentralServer entity to Coordination Server. Through this entity the CA
  * can send messages to the Coordination Server. Vice versa, the CS messages
  * are received.
  */

public class CentralServer {

	/**
	 * Name of this class. Used in Log messages.
	 */
	private static final String CL = "CentralServer";
	
	/**
	 * The DEMON class.
	 */
	private DemonThreadIn in = null;
	
	/**
	 * CAM sending messages to CS
	 */
	private ThreadOut out = null;
	
	/**
	 * Actual Server host name.
	 */
	private String serverhost = null;
	
	/**
	 * Actual Server port number.
	 */
	private int serverport = 0;

	/**
	 * Associates CAM with Control Application.
	 * @param _ca ControlApplication.
	 * @param _apps associated LocalApplications
	 */
	public void initAssociations(ControlApplication _ca, LocalApplications _apps)
	{
		this.ca = _ca;
		this.apps = _apps;
	}

	/**
	 * Sends Control Application message to Coordinator Server.
	 * @param m some Control Application Message intended for CS.
	 */
	public void sendCAToCS(Message m)
	{
		// out exists only after openConnection has created the socket, so this needs a successful
		// openConnection first.
		this.out.putMessage(m);
	}

	/**
	 * Returns current Server host name.
	 * @return this.serverhost Server host name.
	 */
	public String getServerHost()
	{
		return this.serverhost;
	}

	/**
	 * Returns current Server port number.
	 * @return this.serverport Server port number.
	 */
	public int getServerPort()
	{
		return this.serverport;
	}

	/**
	 * Sends Logout message from the Control Application.
	 */
	public void logout()
	{
		this.in.logout();
	}

	/**
	 * Opens transcend connection on central server.
	 * @param _serverhost Server host name.
	 * @param _serverport Server port number.
	 * @exception IOException if the socket cannot be created.
	 */
	public void openConnection(String _serverhost, int _serverport) throws IOException
	{
		// The fields must be set before initSocket, because initSocket tests this.serverhost
		// rather than its parameter.
		this.serverhost = _serverhost;
		this.serverport = _serverport;
		Log.out.println(CL + ": openConnection " + _serverhost + " " + _serverport,2);
		this.initSocket(_serverhost,_serverport);
	}


	/**
	 * Closes transcend connection with CS. Just logout.
	 */
	public void closeConnection() throws IOException
	{
  	        Log.out.println(CL + ": closeConnection",2);
		// This only logs out; the threads keep running until end() or reset() stops them.
		this.logout();
	}

	/**
	 * Sends the local application notifications
	 * to CS. 
	 * @param m is message to CS.
	 */
	public void sendLAToCS(Message m)
	{
		this.out.putMessage(m);
	}

	/**
	 * Tells the server that an application has started.
	 * @param _aid application id.
	 * @param _sid session id.
	 */
	public void started(int _aid, int _sid)
	{
		this.in.started(_aid, _sid);
	}

	/**
	 * Sends CS to Controll Base Message. (E.q. updates)
	 * @param m Message intended for CA.
	 */
	public void sendCSToCAB(Message m)
	{
		this.ca.sendCSToCAB(m);
	}

	/**
	 * Sends CS to App messages intended for Local Apps.
	 * @param m is Message intended for the Local Aplicaiton.
	 */
	public void sendCSToApp(EventMessage m)
	{
		this.apps.sendCSToApp(m);
	}

	/**
	 * Sets up TCP connection.
	 * Called from CentralServer.openConnection().
	 * ControlApplication.errorServer(34) will be asserted in
	 * following cases: serverhost is "*" or serverport is not positive
	 * @param _serverhost TEXT Host name to connect to.
	 * @param _serverport INT Port to connect to.
	 * @exception IOException if Exception catched while creating socket, ThreadIn, ThreadOut
	 */
	public void initSocket(String _serverhost, int _serverport) throws IOException
	{

		Socket socket = null;
		// A host of "*" reports error 34 and returns without a socket, leaving in and out as they
		// were.
		if (this.serverhost.compareTo("*") == 0) 
		{
			socket = null;
		    this.ca.errorServer(Const.FILEWRONGFORMAT);
			return;
		}
		// A zero or negative port is rejected the same way, with error 34 and no socket.
		if (_serverport <= 0) {
			socket = null;
		    this.ca.errorServer(Const.FILEWRONGFORMAT);
			return;
		}
		// Inside the browser, the network privilege and the proxy properties must be in place
		// before the Socket is created, so that the connect may use them.
		if (Const.inNetscape()) {
                        //enable the permissions to make network connects
			netscape.security.PrivilegeManager.enablePrivilege("30Capabilities");
            this.setNavigatorProxyProperties();
		}
		socket = new Socket(_serverhost, _serverport);
		// out is built first because DemonThreadIn takes the ThreadOut as an argument.
		out = new ThreadOut(socket);
		in = new DemonThreadIn(out,socket,this);
	}

	/**
	 * Terminates both  ThreadOut and DemonThreadIn threads and disconnects from CA
	 */
	public void end()
	{
		// After end, ca and apps are null, so sendCSToCAB and sendCSToApp have no target.
		this.ca = null;
	        this.apps = null;
		if (this.in != null)
		{
			this.in.stop();
			this.in = null;
		}
		if (this.out != null)
		{
			this.out.stop();
			this.out = null;
		}
		this.serverhost = null;
		this.serverport = 0;
	}

	/**
	 * Terminates both ThreadOut and DemonThreadIn threads in invocation case of error
	 */
	private void reset()
	{
		// Unlike end, this keeps ca and apps, so openConnection can be called again afterwards.
		if (this.in != null)
		{
			this.in.stop();
			this.in = null;
		}
		if (this.out != null)
		{
			this.out.stop();
			this.out = null;
		}
		this.serverhost = null;
		this.serverport = 0;
	}
	
	public void connectionBrk()
	{
		// The error is reported before reset, while ca is still set; reset never clears it.
		this.ca.errorServer(Const.CONNBROKEN);
		this.reset();
		return;
	}

	/*
	 * reads the Navigator preferences file and puts its proxy settings
	 * to System properties
	*/

	public void setNavigatorProxyProperties() {

		Properties props;
		Properties altprops;
		FileReader FR;
		BufferedReader in;
		File prefFile;

		try {

			netscape.security.PrivilegeManager.enablePrivilege("30Capabilities");
			netscape.security.PrivilegeManager.enablePrivilege("UniversalFileRead");

			// Line 320 always sets this property, so only the first successful call reads the
			// file.
			String curNetworkProxy = System.getProperty("network.proxy.type");
			if (curNetworkProxy != null)
				return; // it is already set
			String propFileName = "prefs.js";

			String homeDir = System.getProperty("user.home");
			// Example: "/home/u" becomes "/home/u/", and the file is "/home/u/prefs.js".
			if (homeDir.charAt(homeDir.length()-1) != File.separatorChar)
				homeDir += File.separator;

			prefFile = new File(homeDir+propFileName);
			if (!prefFile.exists()) {
				/* prefs.js is not found -- try preferences.js instead */
				propFileName = "preferences.js";
				prefFile = new File(homeDir+propFileName);
			}

            // If neither file exists, this throws, the catch below swallows it, and the property
            // stays unset, so the next call tries again.
            FR = new FileReader(prefFile);
            in = new BufferedReader(FR);
            
            
			props = new Properties();
            
			String line = "";
            
			int index;
			int key_start, key_end;
			int val_start, val_end;
			while((line = in.readLine())!= null) {
				index = line.indexOf("user_pref");
				if (index < 0)
					continue; // not a user's preference line
				// indexOf gives -1 when there is no quote, which makes key_start 0.
				key_start = line.indexOf('\"')+1;
				if (key_start < 1)
					continue; // no strings in the line
				key_end = line.indexOf('\"', key_start);
				if (key_end < 0)
					continue; // something wrong -- ill-formed line
				String key = line.substring(key_start, key_end);

				// else - we have a key! "user_pref("key", "
				val_start = line.indexOf(',', key_end)+1;
				if (val_start < 1)
					continue; // ill-formed line
				val_end = line.lastIndexOf(')');
				// With no ')', val_end is -1, so the line is skipped.
				if (val_end < val_start)
					continue; // ill-formed line
				String val = line.substring(val_start, val_end).trim();

				// remove balanced double quotes around val, if any
				int val_length = val.length()-1;
				// A length of at least 2 is required, so a lone quote character is kept as it is.
				// Example: "1" with its quotes becomes 1.
				if (val_length > 0 && val.charAt(0) == '\"' && val.charAt(val_length) == '\"')
					val = val.substring(1, val_length);
				
				// If a key appears more than once, the later line overwrites the earlier one.
				props.put(key, val);				
			}
			in.close();
            
			Properties systemProperties = System.getProperties();
	
			String network_proxy_type = props.getProperty("network.proxy.type");
			if (network_proxy_type == null)
				network_proxy_type = "0";
			systemProperties.put("network.proxy.type", network_proxy_type);
	
			// Only type "1" copies proxy settings, and each setting is copied only if the file has
			// it.
			if (network_proxy_type.equals("1"))  // manual proxy configuration
			{
				Log.out.println("CentralServer: proxy settings detected", 2);
				String propertyValue = props.getProperty("network.hosts.socks_server");
				if (propertyValue != null) {
					Log.out.println("CentralServer: network.hosts.socks_server: " + propertyValue,2);
					systemProperties.put("socksProxyHost", propertyValue);
				}
				propertyValue = props.getProperty("network.hosts.socks_serverport");
				if (propertyValue != null) {
					Log.out.println("CentralServer: network.hosts.socks_serverport: " + propertyValue,2);
					systemProperties.put("socksProxyPort", propertyValue);
				}
				propertyValue = props.getProperty("network.proxy.http");
				if (propertyValue != null) {
					Log.out.println("CentralServer: network.proxy.http: " + propertyValue,2);
					systemProperties.put("http.proxyHost", propertyValue);
				}
				propertyValue = props.getProperty("network.proxy.http_port");
				if (propertyValue != null) {
					Log.out.println("CentralServer: network.proxy.http_port: " + propertyValue,2);
					systemProperties.put("http.proxyPort", propertyValue);
				}
				propertyValue = props.getProperty("network.proxy.ssl");
				if (propertyValue != null) {
					Log.out.println("CentralServer: network.proxy.ssl: " + propertyValue,2);
					systemProperties.put("https.proxyHost", propertyValue);
				}
				propertyValue = props.getProperty("network.proxy.ssl_port");
				if (propertyValue != null) {
					Log.out.println("CentralServer: network.proxy.ssl_port: " + propertyValue,2);
					systemProperties.put("https.proxyPort", propertyValue);
				}
				propertyValue = props.getProperty("network.proxy.ftp");
				if (propertyValue != null) {
					Log.out.println("CentralServer: network.proxy.ftp: " + propertyValue,2);
					systemProperties.put("ftpProxyHost", propertyValue);
				}
				propertyValue = props.getProperty("network.proxy.ftp_port");
				if (propertyValue != null) {
					Log.out.println("CentralServer: network.proxy.ftp_port: " + propertyValue,2);
					systemProperties.put("ftpProxyPort", propertyValue);
				}
			}
			else
			{
				Log.out.println("CentralServer: no proxy settings detected", 2);
			}
			System.setProperties(systemProperties);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Represents Coordination Application Manager.
	 */
	private ControlApplication ca = null;

	/**
	 *Queue of incoming messages from Local Applications.
	 */
	private LocalApplications apps = null;
}
