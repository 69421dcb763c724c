/*
 * Owns the network link to the server and routes messages between it, the control application and
 * local applications. openConnection records host and port and calls initSocket. initSocket either
 * reports a format error or opens a socket, wrapping it in a ThreadOut writer and in a
 * DemonThreadIn reader that is given this instance. Both sendCAToCS and sendLAToCS then queue on
 * the writer, and incoming traffic returns through sendCSToCAB and sendCSToApp. initAssociations
 * must run first, because errors and incoming messages go to the stored references.
 */
package mellatix.tango.structures;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import netscape.security.PrivilegeManager;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.test.Log;
import mellatix.tango.threads.DemonThreadIn;
import mellatix.tango.threads.ThreadOut;

/**
 * CentralServer is responsible for communication with Tango Server by network socket.	
 *
 */

public class CentralServer {
	
	private final static String CL="CentralServer";

	/**
	 * Set by initAssociations; receives error reports and server messages.
	 */
	private ControlApplication ca=null;	
	private LocalApplications apps=null;	
	private DemonThreadIn in=null;	
	private ThreadOut out=null;	
	private String serverhost=null;
	private int serverport=0;

	public void initAssociations(ControlApplication ca, LocalApplications apps) {
		this.ca=ca;
		this.apps=apps;
	}

	public void sendCAToCS(Message msg) {
		out.putMessage(msg);
	}
	
	/**
	 * Null before openConnection and after reset or end; getServerPort likewise gives 0.
	 */
	public String getServerHost() {
		return serverhost!=null?serverhost:null;
	}

	public int getServerPort() {
		return serverport!=0?serverport:0;
	}
	
	public void logout() {
		in.logout();
	}

	public void openConnection(String host, int port) throws IOException {
		serverhost=host;
		serverport=port;
		Log.out.println(CL+": openConnection "+host+" "+port, 2);
		initSocket(host, port);
	}

	/**
	 * Only asks the reader thread to log out; the threads and stored address stay until reset or
	 * end.
	 */
	public void closeConnection() throws IOException {
		Log.out.println(CL+": closeConnection", 2);
		logout();
	}

	public void sendLAToCS(Message msg) {
		out.putMessage(msg);
	}

	public void started(int aid, int sid) {
		in.started(aid, sid);
	}

	public void sendCSToCAB(Message msg) {
		ca.sendCSToCAB(msg);
	}

	public void sendCSToApp(EventMessage msg) {
		apps.sendCSToApp(msg);
	}
	
	/**
	 * The control application hears of the break before reset stops the threads and clears the
	 * address.
	 */
	public void connectionBrk() {
		ca.errorServer(Const.CONNBROKEN);
		reset();
	}
	
	public void initSocket(String host, int port) throws IOException {
		// Tests the stored host, which openConnection set equal to host; "*" or a port of zero or
		// less is reported as a format error, no socket is opened and in and out stay as they
		// were.
		if(serverhost.compareTo("*")==0) {
			Socket s = null;
			int i=0;
			ca.errorServer(Const.FILEWRONGFORMAT);
			return;
		}

		if(port<=0) {
			Socket s = null;
			int i=0;
			ca.errorServer(Const.FILEWRONGFORMAT);
			return;
		}
		
		// Inside Netscape the socket privilege is requested and browser proxy preferences are
		// copied into Java properties before connecting.
		if(Const.inNetscape()) {
			PrivilegeManager.enablePrivilege("30Capabilities");
			setNavigatorProxyProperties();
		}
			
		Socket s = new Socket(host, port);
		// The writer is built first because the reader takes it as an argument.
		out=new ThreadOut(s);
		in=new DemonThreadIn(out, s, this);
	}

	/**
	 * Unlike reset, also drops the associations, so initAssociations is needed again before reuse.
	 */
	public void end() {
		ca=null;
		apps=null;
		if(in!=null) {
			in.stop();
			in=null;
		}
		if(out!=null) {
			out.stop();
			out=null;		
		}
		serverhost=null;
		serverport=0;
	}

	/**
	 * called after disconnecting or if error occured
	 */
	private void reset() {
		if(in!=null) {
			in.stop();
			in=null;
		}
		if(out!=null) {
			out.stop();
			out=null;		
		}
		serverhost=null;
		serverport=0;
	}

	
    public void setNavigatorProxyProperties() {
       // If undefined, read the proxy properties from 
       //   the browser's preferences.
       try {

           // first, give ourselves permission to muck with properties
           PrivilegeManager.enablePrivilege(
                "30Capabilities");
           PrivilegeManager.enablePrivilege(
                "UniversalFileRead");

           // look at existing proxy settings
           String oldProxyType = System.getProperty(
                           "network.proxy.type");

           // An existing network.proxy.type property means proxies are already set, so no browser
           // file is read.
           if (oldProxyType != null) {  // leave it alone
               return;
           } else {  //  try to read settings from user's browser prefs

              File f;
              BufferedReader defaultsReader;
              String prefsDir =  ".netscape/";
              String persuffix = "prefs.js";
              String preferencesSuffix = "preferences.js";
				
              String OS;

              String userHome =  System.getProperty(
                   "user.home");
              // Adds a trailing separator; off Windows the preferences are looked for in
              // .netscape/ under the home folder.
              if (((userHome.charAt(
                   userHome.length() -1)) != 
                      (File.separatorChar))) 
                    userHome += File.separator;

              OS = System.getProperty("os.name");
			  Log.out.println(CL+":system "+OS, 2);
              if ((OS.indexOf("Windows")) == -1) {
                    userHome = 
                        userHome + prefsDir;
              } 

              Log.out.println(CL+
                    ":looking for prefs.js in "+userHome, 2);
              // find prefs, try prefs.js, preferences.js
              f = new File(userHome + persuffix);
              // Falls back to preferences.js without checking that it exists; a missing file makes
              // FileReader throw, which the outer catch prints.
              if (!f.exists()) {
                  f = new File(userHome + 
                      preferencesSuffix);
              }

              defaultsReader = new BufferedReader(
                     new FileReader(f));
              
              Properties netscapeProperties = new Properties();
              String nextLine;
			  
			  while ((nextLine=defaultsReader.readLine()) != null) {
					
				// determine if this line has a user preference
				//  on it
				int preIndex = nextLine.indexOf("user_pref");
				if (preIndex >= 0) {
					// The key is the text between the first two quotes; the value runs from the
					// first comma after them to the last ')' and is trimmed, e.g.
					// user_pref("network.proxy.http_port", 8080); gives network.proxy.http_port =
					// 8080.
					int firstQuote = nextLine.indexOf('\"');
					if (firstQuote >= 0) {
						int secondQuote = nextLine.indexOf('\"',firstQuote+1);
						if (secondQuote >= 0) {
							String key = nextLine.substring(firstQuote+1, secondQuote);
							int comma = nextLine.indexOf(',', secondQuote);

							if (comma >= 1) {
								int closeParen = nextLine.lastIndexOf(')');
								if (closeParen >= comma) {
									String value = nextLine.substring(comma+1, closeParen).trim();
									
									//  strip var of quotes if it has them
									int lv = value.length()-1;
									// Quotes are stripped only when the value is at least two
									// chars long and both starts and ends with one.
									if ((lv>0) && (value.charAt(0) == '\"') && (value.charAt(lv) == '\"')) {
										value = value.substring(1,lv);
									}
									netscapeProperties.put(key, value);
								}
							}
						}
					}
				}
			  }
			  defaultsReader.close();

              // place mozilla proxy setting in Java properties
        
              Properties props = System.getProperties(); 
              String proxyType = netscapeProperties.getProperty(
                                     "network.proxy.type");

              // A missing type is stored as "0"; only type "1" copies the SOCKS, HTTP, SSL and FTP
              // host and port entries into the Java proxy property names below.
              if (proxyType == null) proxyType = "0";
              props.put("network.proxy.type", proxyType);

              Log.out.println(CL+
                      ": no proxy settings detected", 2);

			  if (proxyType.equals("1")) {
				Log.out.println(CL+
					": proxy settings detected",2);

				// assume there's a proxy in use
				// listen for mozilla's many incantations
					
				String socksHost = netscapeProperties.getProperty(
				                            "network.hosts.socks_server");
				if (socksHost != null) {
					Log.out.println(CL+
						": network.hosts.socks_server: "+socksHost,2);
					props.put("socksProxyHost", socksHost);
				}

				String socksPort = netscapeProperties.getProperty(
				                            "network.hosts.socks_serverport");
				if (socksPort != null) {
					Log.out.println(CL+
						": network.hosts.socks_serverport: "+socksPort,2);
					props.put("socksProxyPort", socksPort);
				}

				String httpHost = netscapeProperties.getProperty(
				                         "network.proxy.http");
				if (httpHost != null) {
					Log.out.println(CL+
						": network.proxy.http: "+httpHost,2);
					props.put("http.proxyHost", httpHost);
				}

				String httpPort = netscapeProperties.getProperty(
				                         "network.proxy.http_port");
				if (httpPort != null) {
					Log.out.println(CL+
						": network.proxy.http_port: "+httpPort,2);
					props.put("http.proxyPort", httpPort);
				}

				String sslHost = netscapeProperties.getProperty(
				                            "network.proxy.ssl");
				if (sslHost != null) {
					Log.out.println(CL+
						": network.proxy.ssl: "+sslHost,2);
					props.put("https.proxyHost", sslHost);
				}

				String sslPort = netscapeProperties.getProperty(
				                            "network.proxy.ssl_port");
				if (sslPort != null) {
					Log.out.println(CL+
						": network.proxy.ssl_port: "+sslPort,2);
					props.put("https.proxyPort", sslPort);
				}

				String ftpHost = netscapeProperties.getProperty(
				                            "network.proxy.ftp");
				if (ftpHost != null) {
					Log.out.println(CL+
						": network.proxy.ftp: "+ftpHost,2);
					props.put("ftpProxyHost", ftpHost);
				}

				String ftpPort = netscapeProperties.getProperty(
				                            "network.proxy.ftp_port");
				if (ftpPort != null) {
					Log.out.println(CL+
						": network.proxy.ftp_port: "+ftpPort,2);
					props.put("ftpProxyPort", ftpPort);
				}
			}

            // props is the live object returned by System.getProperties, so the puts have already
            // applied; this call installs it again.
            System.setProperties(props);			
			return;
		} 
	} catch (Throwable t) {
		t.printStackTrace();
	}	
   }

}
