package mellatix.tango.structures;

import netscape.javascript.JSObject;

import mellatix.tango.consts.Const;
import mellatix.tango.interfaces.AppletBaseInterf;
import mellatix.tango.test.Log;

/** An applet shown in a frame of the control page; when it ends, the frame gets its default
  * content back.
  */
public class FrameAppletHandle extends AppletHandle {
    private static final String CL = "FrameAppletHandle";
    private String defaultContent;

    public FrameAppletHandle(AppletBaseInterf abi, int aid, LocalApplications lapps,
			     String defaultContent) {
	super(abi, aid, lapps);
	this.defaultContent = defaultContent;
    }

    protected void caTermination() {
	if (!Const.inBrowser()) {
	    Log.out.println(CL + ".caTermination(): no browser", 2);
	    return;
	}
	JSObject wi = (JSObject)app.getJSWindow();
	if (wi == null) {
	    Log.out.println(CL + ".caTermination(): unable to get reference to frame!", 2);
	    return;
	}
	try {
	    wi.call("open", new Object[] {defaultContent, "_self", null});
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
