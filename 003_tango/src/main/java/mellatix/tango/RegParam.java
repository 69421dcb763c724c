/*
 * Builds a registration record of three ids (aid, sid, at), plus an optional prefix and port, from
 * one of four sources: explicit values, a "win"-prefixed underscore-separated string, a browser
 * window's name read through JavaScript objects, or a "-tango.regParams" command-line value split
 * on colons. The string and window constructors share init(), which parses the string and sets inf
 * and pre. Fields a constructor does not set keep their -1, null or false defaults.
 */
package mellatix.tango;

import java.util.StringTokenizer;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

public class RegParam
{
  private static String CL = "RegParam";
  
  /**
   * -1 marks an id that no constructor has set; the four-int and String[] constructors leave pre
   * null and inf false.
   */
  public int    aid = -1,
                sid = -1, 
                at = -1;
  public String pre;
  public boolean inf = false;
  
  
  public RegParam( String pre, int aid, int sid, int at) throws TangoException
  {
    System.out.println(CL+".RegParam("+pre+","+aid+","+sid+","+at+")");
    this.pre = pre;
    // inf is true exactly when a non-null prefix is passed.
    inf = (this.pre!=null);
    this.aid = aid;
    this.sid = sid;
    this.at = at;
  }
  
  private void init( String regs) throws TangoException
  {
    if(regs==null) throw new TangoException(CL+": null reg string");
    // Strings shorter than this ten-character template are rejected before any parsing.
    if(regs.length()<"winX_X_X_X".length()) throw new TangoException(CL+": corrupted reg string: '"+regs+"'");
    try
    {
      // skip the "win" prefix, then read aid_sid_at[_...]
      StringTokenizer st = new StringTokenizer( regs.substring(3), "_");
      // Example: "win3_7_2" gives aid 3, sid 7, at 2, inf false and pre null; "win3_7_2_x" gives
      // inf true and pre the whole string.
      aid = Integer.valueOf( st.nextToken()).intValue();
      sid = Integer.valueOf( st.nextToken()).intValue();
      at  = Integer.valueOf( st.nextToken()).intValue();
      inf   = st.hasMoreTokens();
      pre = ( inf) ? regs : null;
      System.out.println(CL+".init(): aid="+aid+",sid="+sid+",at="+at+",inf="+inf+",pre="+pre);
    }
    catch( NumberFormatException ne)
    {
      // Only number-format errors are converted to TangoException here.
      throw new TangoException( CL+": corrupted reg string: "+ne.getMessage());
    }
  }
  
  public RegParam( String regs) throws TangoException
  {
    init(regs);
  }
  
  public RegParam( JSObject jsapp) throws TangoException
  {
    try
    {
      // The privilege is enabled before the browser window objects are read.
      PrivilegeManager.enablePrivilege("UniversalBrowserAccess");
      JSObject jswin = (JSObject)jsapp.getMember("top");
      String    win  = (String)jsapp.getMember("name"),
                wwin = (String)jswin.getMember("name"),
                regs = null;
      // The top window's name is tried before the applet window's own name.
      if( wwin.startsWith( "win")) regs = wwin;
      else                        if( win.startsWith( "win")) regs = win;
                                  else
        throw new TangoException( CL
                + ": reg string not found in window name: '"
                + wwin + "','" + win + "'");
      init(regs);
    }
    catch( UnsatisfiedLinkError ne)
    {
      // A missing native library or missing classes are turned into TangoException, so callers
      // handle one exception type.
      throw new TangoException( CL+": missing library: "+ne.getMessage());
    }
    catch( NoClassDefFoundError ne)
    {
      throw new TangoException( CL+": missing classes: "+ne.getMessage());
    }
  }

  
  // C o n s t a n t s 

  public static String PARAM_REGPARAMS = "tango.regParams";


  // M e m b e r s 

  public int    port = -1;
  
  // C o n s t r u c t o r s

  public RegParam( int aid, int sid, int at, int port) throws TangoException
  {
    this.aid = aid;
    this.sid = sid;
    this.at = at;
    this.port = port;
  }


  /**
   * Reads aid:sid:at:port from the value following the
   * "-tango.regParams" argument.
   */
  public RegParam( String[] paras) throws TangoException
  {
    String param = getParameter (paras, PARAM_REGPARAMS);
    if (param == null)
      throw new TangoException ("missing parameter: " +
                                PARAM_REGPARAMS);
    try
    {
      // Example: "-tango.regParams 1:2:3:8080" gives aid 1, sid 2, at 3 and port 8080.
      StringTokenizer st =
        new StringTokenizer (param, ":");
      aid = Integer.valueOf (st.nextToken()).intValue();
      sid = Integer.valueOf (st.nextToken()).intValue();
      at = Integer.valueOf (st.nextToken()).intValue();
      port = Integer.valueOf (st.nextToken()).intValue();
    }
    catch (NumberFormatException ne)
    {
      throw new TangoException ("format error: " + param);
    }
  }


// H e l p e r s

  private static String getParameter (String[] paras, String param)
  {
    String p = "-".concat (param);
    // The loop stops one short of the end so that paras[i+1] exists; a flag given as the last
    // argument yields null.
    for (int i=0; i<paras.length-1; ++i)
      if (paras[i].equals (p))
        return paras[i+1];
    return null;
  }

  private static String arrayToString (Object[] arr,
                                       String begs, String seps, String ends)
  {
    // With a null array, only begs and ends are appended, so the result is "{}" for the default
    // delimiters.
    int len = (arr!=null) ? arr.length : 6;
    StringBuffer sb = new StringBuffer (len * 10);
    if (begs != null) sb.append (begs);
    if (arr!=null)
      for (int i=0; i!=len; ++i)
      {
        sb.append (arr[i].toString());
        if (i<len-1) sb.append (seps);
      }
    if (ends != null) sb.append (ends);
    return sb.toString();
  }

  
  private static String arrayToString (Object[] arr)
  {
    return arrayToString (arr, "{", ",", "}");
  }

  public String toString()
  {
    // Example: a record built from four ints prints as "RegParam[null,1:2:3,8080]".
    return CL+"["
               +pre+","
               +aid+":"+sid+":"+at
                    +","
                    +port+"]";
  }

}
