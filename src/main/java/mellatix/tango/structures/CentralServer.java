/*
 * Holds the socket link to the central server and relays messages in both directions.
 * openConnection records host and port and initSocket opens the socket, creating a ThreadOut that
 * sends queued messages and a DemonThreadIn that reads. Incoming traffic comes back through
 * sendCSToCAB to the control application or sendCSToApp to local applications. initAssociations
 * must run before openConnection, because validation errors are reported through ca. The send
 * methods need the writer that initSocket creates. In Netscape, setNavigatorProxyProperties copies
 * proxy settings from the browser's preference file into the system properties before the socket
 * is opened.
 */
package mellatix.tango.structures;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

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

public class CentralServer {
    private static final String CL = "CentralServer";
    private ControlApplication ca = null;
    private LocalApplications apps = null;
    private DemonThreadIn in = null;
    private ThreadOut out = null;
    private String serverhost = null;
    private int serverport = 0;

    public void initAssociations(ControlApplication ca,
                                 LocalApplications apps) {
        this.ca = ca;
        this.apps = apps;
    }

    /**
     * Enqueues on the writer thread; before initSocket, or after end() or reset(), out is null.
     */
    public void sendCAToCS(Message msg) {
        out.putMessage(msg);
    }

    public String getServerHost() {
       return serverhost;
    }

    public int getServerPort() {
        return serverport;
    }

    public void logout() {
        if (in != null)   // no link before openConnection
            in.logout();
    }

    public void openConnection(String server, int port) throws IOException {
        serverhost = server;
        serverport = port;
        Log.out.println("CentralServer: openConnection " + server + " " + port, 2);
        initSocket(server, port);
    }

    public void closeConnection() throws IOException {
        Log.out.println("CentralServer: closeConnection", 2);
        logout();

    }

    public void sendLAToCS(Message msg) {
        out.putMessage(msg);
    }

    /**
     * Forwards to the reader thread, which must already exist.
     */
    public void started(int aid, int sid) {
        in.started(aid, sid);
    }

    public void sendCSToCAB(Message msg) {
        ca.sendCSToCAB(msg);
    }

    public void sendCSToApp(EventMessage msg) {
        apps.sendCSToApp(msg);
    }

    public void connectionBrk() {
        // Reports CONNBROKEN to the control application, then drops the threads and the host and
        // port.
        ca.errorServer(Const.CONNBROKEN);
        reset();
    }

    public void initSocket(String host, int port) throws IOException {
        Socket skt = null;

        // Validates the stored serverhost rather than the host parameter; openConnection sets both
        // to the same value. A "*" host or a port of zero or less reports FILEWRONGFORMAT and
        // opens nothing.
        if (serverhost.compareTo("*") == 0) {
            ca.errorServer(Const.FILEWRONGFORMAT);
            return;
        }

        if (port <= 0) {
            ca.errorServer(Const.FILEWRONGFORMAT);
            return;
        }

        if (Const.inNetscape()) {
            PrivilegeManager.enablePrivilege("30Capabilities");
            setNavigatorProxyProperties();
        } else if (Const.inMSIE()) {
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
        } 
        
        // A failed connect throws IOException from here, leaving in and out unchanged.
        skt = new Socket(host, port);
        // The writer is built first because the reader's constructor takes it.
        out = new ThreadOut(skt);
        in = new DemonThreadIn(out, skt, this);
    }

    /**
     * Like reset(), but also drops the links to the control application and local applications, so
     * no further callbacks can be made.
     */
    public void end() {
        ca = null;
        apps = null;
        if (in != null) {
            in.stop();
            in = null;
        }
        if (out != null) {
            out.stop();
            out = null;
        }
        serverhost = null;
        serverport = 0;
    }

    private void reset() {
        if (in != null) {
            in.stop();
            in = null;
        }
        if (out != null) {
            out.stop();
            out = null;
        }
        serverhost = null;
        serverport = 0;
    }

    /**
     * Copies the proxy settings from the Navigator user preferences file into the system properties.
     */
    public void setNavigatorProxyProperties() {
        try {

            PrivilegeManager.enablePrivilege("30Capabilities");
            PrivilegeManager.enablePrivilege("UniversalFileRead");


            // Once a run has stored network.proxy.type, later calls return here without reading
            // the file again.
            if (System.getProperty("network.proxy.type") != null) {
                return;
            }
            String home = System.getProperty("user.home");
            // Makes sure the file name is appended after a separator. An empty user.home throws
            // here, and the Throwable catch below handles it.
            if (home.charAt(home.length() - 1) != File.separatorChar)
                home = home + File.separator;

            String osstring = System.getProperty("os.name");

            Log.out.println("CentralServer:system " + osstring, 2);
            Log.out.println("CentralServer:looking for prefs.js in " + home, 2);

            File prefs;
            // prefs.js is preferred and preferences.js is the fallback; if neither exists,
            // FileReader throws and nothing is copied.
            prefs = new File(home + "prefs.js");
            if (!prefs.exists())
                prefs = new File(home + "preferences.js");
            BufferedReader r = new BufferedReader(new FileReader(prefs));
            Properties userprefs = new Properties();
            String line;
            while ((line = r.readLine()) != null) {

                // For the line user_pref("network.proxy.type", 1); the key is the text between the
                // first two quotes, network.proxy.type. The value runs from after the comma that
                // follows the key to the last ')', giving "1" after trimming. Lines lacking a
                // quote pair, comma or closing parenthesis are skipped.
                if (line.indexOf("user_pref") >= 0) {
                    int keystart, keyend;
                    keystart = line.indexOf('"') + 1;
                    if (keystart < 1)
                        continue;
                    keyend = line.indexOf('"', keystart);
                    if (keyend < 0)
                        continue;
                    String key = line.substring(keystart, keyend);
                    // Value part
                    int valstart, valend;

                    valstart = line.indexOf(',', keyend) + 1;
                    if (valstart < 1)
                        continue;
                    valend = line.lastIndexOf(')');
                    if (valend < valstart)
                        continue;
                    String val = line.substring(valstart, valend).trim();
                    // Quotes are stripped only from values of two or more characters, so the
                    // quoted value "8080" becomes 8080.
                    if ((val.length() - 1) > 0)
                        if (val.charAt(0) == '"' && val.charAt(val.length() - 1) == '"')
                            val = val.substring(1, val.length() - 1);
                    userprefs.put(key, val);
                }

            }
            r.close();
            
            Properties systemProp = System.getProperties();
            String proxyType = userprefs.getProperty("network.proxy.type");
            // With no type in the file, "0" is stored, so no proxy hosts or ports are copied.
            if (proxyType == null) {
             proxyType = "0";
             Log.out.println("CentralServer: no proxy settings detected", 2);
            }
            systemProp.put("network.proxy.type", proxyType);
            String val;
            // Only type "1" copies settings. SOCKS, HTTP, SSL and FTP host and port keys map to
            // the matching Java system properties, and absent keys are skipped.
            if (proxyType.equals("1")) {
              Log.out.println("CentralServer: proxy settings detected", 2);
              val = userprefs.getProperty("network.hosts.socks_server");
              if (val != null) {
               Log.out.println("CentralServer: network.hosts.socks_server: " + val, 2);
               systemProp.put("socksProxyHost", val);
              }
              val = userprefs.getProperty("network.hosts.socks_serverport");
              if (val != null) {
               Log.out.println("CentralServer: network.hosts.socks_serverport: " + val, 2);
               systemProp.put("socksProxyPort", val);
              }
              val = userprefs.getProperty("network.proxy.http");
              if (val != null) {
               Log.out.println("CentralServer: network.proxy.http: " + val, 2);
               systemProp.put("http.proxyHost", val);
              }
              val = userprefs.getProperty("network.proxy.http_port");
              if (val != null) {
               Log.out.println("CentralServer: network.proxy.http_port: " + val, 2);
               systemProp.put("http.proxyPort", val);
              }
              val = userprefs.getProperty("network.proxy.ssl");
              if (val != null) {
               Log.out.println("CentralServer: network.proxy.ssl: " + val, 2);
               systemProp.put("https.proxyHost", val);
              }
              val = userprefs.getProperty("network.proxy.ssl_port");
              if (val != null) {
               Log.out.println("CentralServer: network.proxy.ssl_port: " + val, 2);
               systemProp.put("https.proxyPort", val);
              }
              val = userprefs.getProperty("network.proxy.ftp");
              if (val != null) {
               Log.out.println("CentralServer: network.proxy.ftp: " + val, 2);
               systemProp.put("ftpProxyHost", val);
              }
              val = userprefs.getProperty("network.proxy.ftp_port");
              if (val != null) {
               Log.out.println("CentralServer: network.proxy.ftp_port: " + val, 2);
               systemProp.put("ftpProxyPort", val);
              }
            }
            System.setProperties(systemProp);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
