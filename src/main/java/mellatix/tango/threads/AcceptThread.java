/*
 * Accepts incoming TCP connections on the given server socket in its own daemon thread, which the
 * constructor starts at once, and passes each accepted socket to the Registrar. stop() clears the
 * noexit flag and then closes the socket, which wakes the blocked accept so the loop can end.
 */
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

public class AcceptThread implements Runnable {

    private static final String CL="AcceptThread";
  
    private ServerSocket s;
    private Thread th;
    private Registrar reg;
    private boolean noexit;

    public AcceptThread(ServerSocket s, Registrar reg) {
	this.s = s; 
	this.reg = reg;
	this.noexit = true;  
	th = new Thread( this, "AcceptThread:"+this.hashCode() );
	th.setDaemon(true);
	th.start();
    }

    public void run() {

	// Privileges are requested on this thread, before any accept, because the browser grants them
	// per thread.
	if (Const.inNetscape()) PrivilegeManager.enablePrivilege("30Capabilities"); 
	if (Const.inMSIE()) PolicyEngine.assertPermission( PermissionID.SYSTEM );


	while (true) {

	    Socket ns = null;

	    try {
		ns = s.accept();
	    } catch ( InterruptedIOException e ) {
		// if we're not waiting for new connections anymore,
		// just quit and die peacefully
		if (noexit==false) { 
		    break; 
		} else {
		    continue; 
		}

	    } catch ( IOException e ) {
		Log.err.println(CL+": accepting connections terminated: "+e, 2);
		reg.errorAcc();
	    }

	    // Checked after each accept so that a socket returned after stop() is not handed to the
	    // Registrar.
	    if (noexit) {
		reg.handleConnection( ns );
	    } else {
		break;
	    }

	}
	Log.out.println(CL+": exiting", 2);

    }

    public void stop() {
	Log.out.println(CL+".stop() and now... ", 2);
	// The flag must be cleared before closing, because closing makes the blocked accept throw an
	// IOException. run() logs it and calls errorAcc, then sees noexit false and leaves the loop.
	noexit = false;
	Log.out.println(CL+": trying to close socket", 2);
	try {
	    s.close();
	} catch (IOException e) {
	    Log.out.println(CL+": close failed", 2);
	}
	Log.out.println(CL+": socket closed", 3);  
    }

} //AcceptThread
