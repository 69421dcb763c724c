package mellatix.tango.threads;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import netscape.security.PrivilegeManager;

import mellatix.tango.consts.Const;
import mellatix.tango.structures.Registrar;
import mellatix.tango.test.Log;

/**
 * This class is used for accepting connections from the participants of the application
 * session.
 */
public class AcceptThread implements Runnable{
    
    private static final String CL ="AcceptThread";
    private ServerSocket s;
    private Thread th;
    private Registrar reg;
    private boolean noexit;
    /**
     * The constructor
     * @param   s the server socket to accept new connections for
     * @param   reg the registrar to hand the client connections over
     */
    public AcceptThread(ServerSocket s,Registrar reg){
        this.s = s;
        this.reg = reg;
        noexit = true;
        th = new Thread(this,"AcceptThread:"+hashCode());
        // Daemon, so a thread blocked in accept() never keeps the JVM alive on its own.
        th.setDaemon(true);
        th.start();
    }
    
    
    /**
     * This method  contains the main loop of the thread accepting new client connections. 
     */
    public void run(){
        Socket sock;
        // privileges are enabled for this thread itself
        if (Const.inNetscape()){
            PrivilegeManager.enablePrivilege("30Capabilities");
        }
        if (Const.inMSIE()){
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
        }
        do{
            sock = null;
            try{
                sock = s.accept();
            }catch(InterruptedIOException ex){
                // An accept timeout is not an error: retry, and the loop condition re-checks
                // noexit.
                continue;
            }catch(IOException ex){
                Log.err.println(CL+": accepting connections terminated: "+ex,2);
                // stop() closing the socket also lands here; the registrar is told either way.
                reg.errorAcc();
                sock = null;
            }
            // Nothing is handed over once stop() has run; after an accept error while still
            // running, handleConnection receives null.
            if (noexit)
                reg.handleConnection(sock);
            
            
        }while(noexit);
        Log.out.println(CL+": exiting",2);
        
    } 
    
    
    /**
     * Stops accepting connections and closes the server socket.
     */
    public void stop(){
        Log.out.println(CL+".stop() and now... ",2);
        // Cleared before closing, so the IOException that close() causes in accept() ends the loop
        // instead of handing a connection on.
        noexit = false;
        Log.out.println(CL+": trying to close socket",2);
        try{
            s.close();
        }catch(IOException ex){
            Log.out.println(CL+": close failed",2);
        }
        Log.out.println(CL+": socket closed");
    }
    
    
    
    
    
    
    
    
}
