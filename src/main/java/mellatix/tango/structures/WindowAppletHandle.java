/*
 * Closes the window that hosts an applet when the Control Application terminates: inside a browser
 * it closes the top-level window through JavaScript, otherwise it posts a WINDOW_CLOSING event for
 * the AWT window to the system event queue.
 */
package mellatix.tango.structures;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;

import netscape.javascript.JSObject;

import mellatix.tango.consts.Const;
import mellatix.tango.interfaces.AppletBaseInterf;
import mellatix.tango.test.Log;

public class WindowAppletHandle extends AppletHandle {


    private static final String CL = "WindowAppletHandle";

    /* PUBLIC METHODS */

    /**
     
     Constructor. The parameters are:

     - abi: the AppletBaseInterf which implementation is responsible
     for the application which this AppletHandle represents;
     - aid: AID of this application
     
     */

    public WindowAppletHandle(AppletBaseInterf abi, int aid,
			      LocalApplications lapps){
	super(abi, aid, lapps);
    }

    /* HELPER METHODS */

    protected void caTermination(){

      Log.out.println(CL+".caTermination(): before thread start", 
                      2);

	// The result of getJSWindow is cast to a JSObject in a browser and to an AWT Window otherwise,
	// so which cast is safe depends on this check.
	if (Const.inBrowser()){

	  Log.out.println(CL+".caTermination(): initiated", 
                          2);

	    /* this terminates the whole window */
	    JSObject wi = (JSObject)app.getJSWindow();
	    if (wi == null){
		Log.out.println(CL+".caTermination(): "+
				"unable to get reference to window!",
				2);
		return;
	    }
	    Log.out.println(CL+".caTermination(): "+
			    "window retrieved", 2);
	    
	    JSObject top = (JSObject)wi.getMember("top");
	    if (top == null){
		Log.out.println(CL+".caTermination(): "+
				"unable to get reference to \"top\"!",
				2);
		return;
	    }
	    Log.out.println(CL+".caTermination(): "+
			    "about to close the window", 2);
	    
	    // Closing "top" rather than the applet's own window closes the whole browser window,
	    // including any enclosing frameset.
	    try{
		top.eval("close();");	    
	    }
	    catch (Exception e){
		e.printStackTrace();
	    }
	    
      Log.out.println(CL+".caTermination(): "+
                      "window closed", 2);
	}
	else {
	    Window w = (Window)app.getJSWindow();
	    Log.out.println("WINDOW:"+w.hashCode(), 
			    2);
	    WindowEvent we = 
		new WindowEvent(w, WindowEvent.WINDOW_CLOSING);
	    // Posting the event rather than disposing directly lets the window's own listeners handle
	    // the close on the event dispatch thread.
	    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(we);
	}
	
      Log.out.println(CL+".caTermination(): "+
                      "thread finished", 2);
	
    }
}
