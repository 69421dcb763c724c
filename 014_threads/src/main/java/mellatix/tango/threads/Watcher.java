package mellatix.tango.threads;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.net.Socket;

import netscape.security.PrivilegeManager;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.structures.ControlApplication;
import mellatix.tango.test.Log;

/**
 * This class implements the connection between Tango and the local peopleWatch
 * application.
 * <p> The watcher opens a socket connection to the local "peopleWatch" process
 * (localhost, port 4403). If this connection succeeds, user connect and disconnect
 * messages are sent to that process, otherwise these calls are ignored.</p>
 */
public class Watcher{
    
    private ControlApplication ca;
    private WatchThreadIn input;
    private WatchThreadOut output;
    
    // message types sent to the peopleWatch process
    public static final byte UNDEFINED = 0;
    public static final byte USER_CONNECTED = 1;
    public static final byte USER_DISCONNECTED = 2;
    public static final byte PING = 3;
    
    
    /**
     * The constructor, watcher gets attached to the central point of Tango.
     */
    public Watcher(ControlApplication a){
        ca = a;
        Socket s=null;
        try{
            if (Const.inNetscape()){
                // Browser privileges must be granted before opening a socket from inside an
                // applet.
                PrivilegeManager.enablePrivilege("30Capabilities");
            }
            if (Const.inMSIE())
                PolicyEngine.assertPermission(PermissionID.SYSTEM);
      
            s = new Socket("localhost",4403);
            // Output is created first because the input thread's stop() stops it.
            output = new WatchThreadOut(s);
            input = new WatchThreadIn(s,output);
        }catch(Exception ex){
            // no peopleWatch process reachable; the watcher stays inactive
            Log.out.println("Watcher: PeopleWatch not installed",4);
            // Any failure leaves output null, so the user methods still build messages but send
            // nothing.
            s=null;
            output = null;
            input = null;
        }
    }
    
    
    /**
     * this method prepares a user connected message for the people watch process. 
     */
    public void userConnected(String serverHost, int port, String url){
        // String.valueOf turns a null serverHost into "null"; the port is appended as text, e.g.
        // "bob:7" is 5 bytes.
        byte[] dest = 
                (new StringBuffer(String.valueOf(serverHost))).append(":").append(port).toString().getBytes();
        // getBytes uses the default charset, so lengths count bytes, not characters; url must not
        // be null.
        byte[] urlBytes = url.getBytes();
        byte[] content = new byte[dest.length+urlBytes.length+2];
        // each part is preceded by its length in a single byte
        content[0] = (byte)dest.length;
        for (int i=0;i<dest.length;i++){
            content[i+1] = dest[i];
        }
        content[dest.length+1] = (byte)urlBytes.length;
        for (int i=0;i<urlBytes.length;i++){
            content[dest.length+i+2] = urlBytes[i];
        }
        
        WatcherMessage msg = new WatcherMessage(USER_CONNECTED,content);
        Log.out.println("Watcher: connect message prepared: "+serverHost+" "+port+" "+url,2);
        if (output!=null){
            output.putMessage(msg);
            Log.out.println("Watcher: connect message sent",2);
        }
    }
    
    
    
    /**
     * This method prepares a user disconnected message for the people watch process. 
     */
    public void userDisconnected(){
        // A disconnect carries no payload.
        byte[] content = new byte[0];
        WatcherMessage msg = new WatcherMessage(USER_DISCONNECTED,content);
        Log.out.println("Watcher: disconnect message prepared",2);
        if (output!=null){
            output.putMessage(msg);
            Log.out.println("Watcher: disconnect message sent",2);
        }
    }
    
    
    
    /**
     * to be called if local peopleWatch component wants to close down
     */
    public void shutdown(){
        Log.out.println("Watcher: shutdown",4);
        // Stopping input also stops output; when no connection was made this does nothing.
        if (input!=null)
            input.stop();
    }
    
    
    
    
    
}
