/*
 * Builds the registration parameters of an application instance from one of four sources: explicit
 * values, a window-name string of the form winAID_SID_AT, a browser window reached through a
 * JSObject, or a colon-separated command-line value. The string and JSObject constructors share
 * init for the underscore form; the JSObject path first requests browser privileges and then picks
 * the top or own window name. Parse failures and missing browser support surface as
 * TangoException.
 */
package mellatix.tango;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

import mellatix.tango.consts.Const;

// Registration parameters of an application instance
public class RegParam {
	private static String CL = "RegParam";

	public boolean inf = false;
	public String pre;
	public int aid      = -1;
	public int sid      = -1;
	public int at       = -1;
	public int port     = -1;

	public static String PARAM_REGPARAMS = "tango.regParams";
	
	public RegParam(String pre, int aid, int sid, int at) throws TangoException {
		System.out.println(CL + ".RegParam("+pre+","+aid+","+sid+","+at+")");
		this.pre = pre;
		// inf records whether a prefix string was given, so a null pre leaves it false.
		this.inf = (this.pre != null);
		this.aid = aid;
		this.sid = sid;
		this.at = at;
	}

	private void init(String regString) throws TangoException {
		if(regString == null) {
			throw new TangoException(CL + ": null reg string");
		}
		// Eight characters is the shortest valid form, e.g. win1_2_3, so shorter strings are
		// rejected before tokenizing.
		if(regString.length() < "winX_X_X".length()) {
			throw new TangoException(CL + ": corrupted reg string: '" + regString + "'");
		}
		try {
			// parse format: winAID_SID_AT[_...]
			StringTokenizer t = new StringTokenizer(regString.substring(3), "_");
			this.aid = Integer.valueOf(t.nextToken()).intValue();
			this.sid = Integer.valueOf(t.nextToken()).intValue();
			this.at = Integer.valueOf(t.nextToken()).intValue();
			this.inf = t.hasMoreTokens();
			if(this.inf) {
				// Keep the whole reg string, including the further "_" parts
				this.pre = regString;
			} else {
				this.pre = null;
			}
			System.out.println(CL + ".init(): aid=" + this.aid + ",sid=" + this.sid + 
				",at=" + this.at + ",inf=" + this.inf + ",pre=" + this.pre);
		} catch(NumberFormatException | NoSuchElementException e) {
			throw new TangoException(CL + ": corrupted reg string: " + e.getMessage());
		}
	} 

	public RegParam(String regString) throws TangoException {
		init(regString);
	}

	public RegParam(JSObject jsObject) throws TangoException {
		// Get registration parameters out of jsObject
		try {
			// Browser privileges are requested before any window member is read, through the
			// Netscape or the MSIE mechanism; other environments skip this step.
			if(Const.inNetscape()) {
				PrivilegeManager.enablePrivilege("UniversalBrowserAccess");
			} else {
				if(Const.inMSIE()) {
					PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSTEM);
				}
			}
			JSObject jsTop = (JSObject)jsObject.getMember("top");
			String jsName = (String)jsObject.getMember("name");
			String jsTopName = (String)jsTop.getMember("name");
			// Check the top window's name first, then this window's name
			String regParams = null;
			if(jsTopName.startsWith("win")) {
				regParams = jsTopName;
			} else {
				if(jsName.startsWith("win")) {
					regParams = jsName;
				} else {
					throw new TangoException(CL + ": reg string not found in window "
						+ "name: '" + jsTopName + "','" + jsName + "'");
				}
			}
			init(regParams);
		} catch (UnsatisfiedLinkError e) {
			throw new TangoException(CL + ": missing library: " + e.getMessage());
		} catch (NoClassDefFoundError e) {
			throw new TangoException(CL + ": missing classes: " + e.getMessage());
		}
	}
	
	/**
	 * pre stays null and inf false here; only this constructor and the args one set port.
	 */
	public RegParam(int aid, int sid, int at, int port) throws TangoException {
		this.aid = aid;
		this.sid = sid;
		this.at = at;
		this.port = port;
	}

	public RegParam(String[] args) throws TangoException {
		String arg = getParameter(args, PARAM_REGPARAMS);
		if(arg == null) {
			throw new TangoException("missing parameter: " + PARAM_REGPARAMS);
		}
		try {
			// Parse the string
			StringTokenizer t = new StringTokenizer(arg, ":");
			// Expects e.g. -tango.regParams 1:2:3:4, giving aid 1, sid 2, at 3 and port 4; tokens
			// after the fourth are ignored.
			this.aid = Integer.valueOf(t.nextToken()).intValue();
			this.sid = Integer.valueOf(t.nextToken()).intValue();
			this.at = Integer.valueOf(t.nextToken()).intValue();
			this.port = Integer.valueOf(t.nextToken()).intValue();
		} catch(NumberFormatException | NoSuchElementException e) {
			throw new TangoException("format error: " + arg);
		}
	}

	// Parse parameters pairs of the form "-name value" inside 'args'. 
	// The '-' is prepended to 'name' here
	public static String getParameter(String[] args, String name) {
		String p = "-".concat(name);

		// The bound stops one short so that a name always has a following value; a trailing -name
		// yields null.
		for(int i = 0; i < args.length - 1; i++) {
			if(args[i].equals(p)) {
				return args[i + 1];
			}
		}
		// Not found
		return null;
	}

	private static String arrayToString(Object[] a, String begin, String delim, String end) {
		// A null array only sizes the buffer from 6, and then nothing is appended between begin
		// and end.
		int len = (a!=null) ? a.length : 6;
		StringBuffer b = new StringBuffer(len * 10);
		if(
			begin != null) {
			b.append(begin);
		}
		if(a != null) {
			for (int i = 0; i < len; i++) {
				b.append(a[i].toString());
				if (i < len - 1)
					b.append(delim);
			}
		}
		if(end != null) {
			b.append(end);
		}
		return b.toString();
	}

	private static String arrayToString(Object[] a) {
		return arrayToString(a, "{", ",", "}");
	}

	/**
	 * For example, the string constructor given win1_2_3 renders RegParam[null,1:2:3,-1].
	 */
	public String toString() {
		return CL + "[" + this.pre + "," + this.aid +
			":" + this.sid + ":" + this.at + "," + this.port + "]";
	}
}
