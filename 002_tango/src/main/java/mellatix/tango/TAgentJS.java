/*
 * Exposes a TAgent to JavaScript in a web page. Script code calls the methods ending in JS, and
 * Tango events come back as calls to global Tango_ functions in the page. Each event kind keeps
 * its own Vector of script listener objects. The agent itself is registered once in the matching
 * inherited Java listener list and relays each event to every script object by evaluating a
 * deferred setTimeout call. Getters evaluate a JavaScript constructor expression in script, so
 * results arrive as String, Number, Boolean or Array objects, with text escaped by stringEscape.
 */
package mellatix.tango;

import java.awt.Rectangle;
import java.util.Vector;

import netscape.javascript.JSObject;

import mellatix.tango.consts.Const;
import mellatix.tango.fake.TLAgentFake;
import mellatix.tango.structures.LocalBase;

/**
 * TAgentJS is a fragile wrapper of TAgent for the EMCA script language.
 */
public final class TAgentJS
    extends TAgent
    implements TDataListener, TMasterListener, TParticipantsListener,
               TFocusListener, TCrossDataListener {

  private static final String CL = "TAgentJS";
  /**
   * The JavaScript interpreter.
   * Used to convert the simple types that can be handled in Java automatically
   * in some kind of Java object representing them in EMCA script.
   * This should be a type of subclass of JSObject.
   */
  protected  JSObject script;
  /**
   * Vector of the script registered listeners.
   */
  protected Vector dataListScr = new Vector(), mastListScr = new Vector(),
        partListScr = new Vector(), focsListScr = new Vector(),
        crossListScr = new Vector();

/**
 * Flag for debugging. Should be false in operational mode.
 * By this flag the script method calls are printed.
 */
  private boolean dbgFlag = false;

  /**
   * Private, so instances come only from createTAgentJS and createTAgentFakeJS; script is where
   * the getters evaluate their constructor expressions, while the callbacks evaluate in each
   * registered listener object instead.
   */
  private TAgentJS(TLAgent tla, JSObject scr) {
    super(tla);
    script = scr;
  }

  /**
   * Sets the debug mode JS
   *
   * <I>EXPERIMENTAL:</I> Sets the debug mode for printing the JavaScript
   * method calls if set to true, no print if set to false.
   * This should be used before the first other method call to control the
   * entry printing of each call, to avoid rare printing of calls before the
   * debug mode is set at the beginning or a call for the end of the debugging.
   * This debugging mode is local to this agent interface and will not have
   * any effect on TAgent or TLAgent.
   * @param dbg true for printing debug info; false for no printing
   */
  public void setDbgModeJS(Boolean dbg) {
    // Unboxes the script-supplied Boolean; a null argument throws NullPointerException before the
    // flag changes.
    dbgFlag = dbg.booleanValue();

    // Printed whether the flag is switched on or off, so both transitions leave a trace.
    System.out.println("TAgentJS.setDbgModeJS("+dbgFlag+")");
  }
  public JSObject getVersionJS() {
    if(dbgFlag)
      System.out.println("TAgentJS.getVersionJS()=2.0.7.0");
    // Evaluated in the local base's window rather than in script; without a local base the result
    // is null.
    LocalBase lb = LocalBase.getLocalBase();
    if (lb == null) {
      return null;
    }
    JSObject win = lb.getWindow();
    JSObject obj=null;
    try {
      // The version is built as a JavaScript String object, so the script receives a JSObject; an
      // evaluation failure is printed and null is returned.
      obj=(JSObject)win.eval("new String('2.0.7.0');");
    } catch(Exception e) {
      e.printStackTrace();
    }
    return obj;
  }
  public JSObject getIdJS() {
    int i = getId();
    if(dbgFlag)
      System.out.println("TAgentJS.getIdJS()="+i);
    Object obj=null;
    try {
        // For id 7 this evaluates new Number(7); and hands the resulting Number object back to the
        // script.
        obj=script.eval("new Number("+i+");");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }
  public void exitJS() {
    if(dbgFlag)
      System.out.println("TAgentJS.exitJS()");
    exit();
  }
  public void addTDataListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.addTDataListenerJS("+lsnr+")");
    // Removing first keeps each script object at most once in dataListScr, so adding the same
    // object twice moves it to the end instead of notifying it twice.
    dataListScr.removeElement(lsnr);
    dataListScr.addElement(lsnr);
    // The agent itself is the Java-side listener; its receive method fans each message out to
    // every script object in dataListScr.
    addTDataListener(-128, this);
  }
  public void removeTDataListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.removeTDataListenerJS("+lsnr+")");
    dataListScr.removeElement(lsnr);
    // The agent stops listening only when the last script object is gone, so the remaining script
    // listeners keep getting data.
    if(dataListScr.size()==0)
      removeTDataListener(this);
  }
  /**
   * A control listener is registered as both a master listener and a participants listener, so the
   * script object must define the callbacks of both.
   */
  public void addTControlListenerJS(JSObject lsnr) {
    addTMasterListenerJS(lsnr);
    addTParticipantsListenerJS(lsnr);
  }
  public void removeTControlListenerJS(JSObject lsnr) {
    removeTMasterListenerJS(lsnr);
    removeTParticipantsListenerJS(lsnr);
  }
  public void addTMasterListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.addTMasterListenerJS("+lsnr+")");
    mastListScr.removeElement(lsnr);
    mastListScr.addElement(lsnr);
    // The remove-then-add on the inherited mastList keeps this agent in it only once, however many
    // script listeners are added.
    mastList.removeElement(this);
    mastList.addElement(this);
  }
  public void removeTMasterListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.removeTMasterListenerJS("+lsnr+")");
    mastListScr.removeElement(lsnr);
    if(mastListScr.size()==0)
        mastList.removeElement(this);
  }
  public void addTParticipantsListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.addTParticipantsListenerJS("+lsnr+")");
    partListScr.removeElement(lsnr);
    partListScr.addElement(lsnr);
    // Same pattern as the master list: this agent appears once in partList and relays both joins
    // and leaves.
    partList.removeElement(this);
    partList.addElement(this);
  }
  public void removeTParticipantsListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.removeTParticipantsListenerJS("+lsnr+")");
    partListScr.removeElement(lsnr);
    if(partListScr.size()==0)
        partList.removeElement(this);
  }
  public void addTFocusListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.addTFocusListenerJS("+lsnr+")");
    focsListScr.removeElement(lsnr);
    focsListScr.addElement(lsnr);
    focsList.removeElement(this);
    focsList.addElement(this);
  }
  public void removeTFocusListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.removeTFocusListenerJS("+lsnr+")");
    focsListScr.removeElement(lsnr);
    if(focsListScr.size()==0)
        focsList.removeElement(this);
  }

  public void addTCrossDataListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.addTCrossDataListenerJS("+lsnr+")");
    crossListScr.removeElement(lsnr);
    crossListScr.addElement(lsnr);
    crossList.removeElement(this);
    crossList.addElement(this);
  }

  public void removeTCrossDataListenerJS(JSObject lsnr) {
    if(dbgFlag)
      System.out.println("TAgentJS.removeTCrossDataListenerJS("+lsnr+")");
    crossListScr.removeElement(lsnr);
    if(crossListScr.size()==0)
      crossList.removeElement(this);
  }

  public void sendJS(String msg) {
    if(dbgFlag)
      System.out.println("TAgentJS.sendJS("+msg+")");
    // The text is encoded with the platform default charset, the same one bytesToString uses when
    // decoding in receive.
    send(-128, stringToBytes(msg));
  }

  public void selectiveSendJS(JSObject tNames, String msg) {
    // The JavaScript array's length property arrives as a Number. Each slot must hold a string, or
    // the cast throws ClassCastException, which is not caught here.
    int n = ((Number)tNames.getMember("length")).intValue();
    String[] tn = new String[n];
    for(int i=0; i<n; i++) {
        tn[i] = (String)tNames.getSlot(i);
    }
    if(dbgFlag)
      System.out.println("TAgentJS.selectiveSendJS("+arrayToString(tn,"{",",","}")+","+msg+")");
    // Only the named participants receive the message, unlike sendJS, which passes no names.
    selectiveSend(-128, tn, stringToBytes(msg));
  }

  public void crossSendJS(String tName, String msg) {
    if(dbgFlag)
      System.out.println("TAgentJS.crossSendJS("+tName+","+msg+")");
    crossSend(tName, stringToBytes(msg));
  }

  // Values passed to the callbacks are escaped twice: once for the inner
  // call literal and once for the string handed to setTimeout.
  public void receive(byte[] msg) {
    for(int i=0; i<dataListScr.size() ; i++ ) {
      JSObject obj = (JSObject)dataListScr.elementAt(i);
      try {
        // The handler runs later through setTimeout with delay 0, and Tango_receive must exist in
        // the listener's context. For a message a'b the double escape gives a\\\'b. The outer
        // single-quoted literal turns that into a\'b, and the inner double-quoted literal yields
        // a'b. A failing listener is printed and the loop moves on to the next one.
        obj.eval("setTimeout('Tango_receive(\""+stringEscape(stringEscape(bytesToString(msg)))+"\")',0);");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void crossReceive(String tName, byte[] msg) {
    for(int i=0; i<crossListScr.size() ; i++ ) {
      JSObject obj = (JSObject)crossListScr.elementAt(i);
      try {
        // String.valueOf turns a null name into the text null before escaping, so stringEscape
        // never sees null. Name and message are escaped independently.
        obj.eval("setTimeout('Tango_crossReceive(\""+stringEscape(stringEscape(String.valueOf(tName)))+"\",\""
                 +stringEscape(stringEscape(bytesToString(msg)))+"\")',0);");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  public void masterChanged(boolean master, String mName) {
    for(int i=0; i<mastListScr.size() ; i++ ) {
      JSObject obj = (JSObject)mastListScr.elementAt(i);
      try {
        // The boolean is written as a bare true or false literal, so only the master name needs
        // escaping.
        obj.eval("setTimeout('Tango_masterChanged("+(master?"true":"false")+",\""
                 +stringEscape(stringEscape(String.valueOf(mName)))+"\")',0);");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  public void participantJoined(String pName) {
    for(int i=0; i<partListScr.size() ; i++ ) {
      JSObject obj = (JSObject)partListScr.elementAt(i);
      try {
        // participantJoined and participantLeft share partListScr, so every participants listener
        // must define both Tango_participantJoined and Tango_participantLeft.
        obj.eval("setTimeout('Tango_participantJoined(\""+stringEscape(stringEscape(String.valueOf(pName)))+"\")',0);");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  public void participantLeft(String pName) {
    for(int i=0; i<partListScr.size() ; i++ ) {
      JSObject obj = (JSObject)partListScr.elementAt(i);
      try {
        obj.eval("setTimeout('Tango_participantLeft(\""+stringEscape(stringEscape(String.valueOf(pName)))+"\")',0);");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  public void focusAssigned(boolean focus) {
    for(int i=0; i<focsListScr.size() ; i++ ) {
      JSObject obj = (JSObject)focsListScr.elementAt(i);
      try {
        // Only a boolean literal is passed, so nothing needs escaping.
        obj.eval("setTimeout('Tango_focusAssigned("+(focus?"true":"false")+")',0);");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  public JSObject getUserNameJS() {
    String name=getUserName();
    if(dbgFlag)
      System.out.println("TAgentJS.getUserNameJS()="+name);
    Object obj=null;
    try {
        // Escaped once, because this literal goes straight to script.eval without a setTimeout
        // string around it; a null name becomes the string null.
        obj = script.eval("new String('"+stringEscape(String.valueOf(name))+"');");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }

  public JSObject getParticipantNamesJS() {
    // Alias that returns exactly what getParticipantsNamesJS returns.
    return getParticipantsNamesJS();
  }

  public JSObject getParticipantsNamesJS() {
    String[] names=getParticipantsNames();
    if(dbgFlag)
      System.out.println("TAgentJS.getParticipantsNamesJS()="+arrayToString(names,"{",",","}"));
    Object obj=null;
    try {
        // For names ann and o'k the expression is new Array('ann','o\'k'); the delimiter supplies
        // the quotes between elements, and pre and post supply the outer ones.
        obj = script.eval("new Array("+arrayToString(stringEscape(names),"'","','","'")+");");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }

  public JSObject getUserRoleJS(String name) {
    String role=getUserRole(name);
    if(dbgFlag)
      System.out.println("TAgentJS.getUserRoleJS("+name+")="+role);
    Object obj=null;
    try {
        obj = script.eval("new String('"+stringEscape(String.valueOf(role))+"');");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }

  public JSObject getMasterNameJS() {
    String mastr=getMasterName();
    if(dbgFlag)
      System.out.println("TAgentJS.getMasterNameJS()="+mastr);
    Object obj=null;
    try {
        obj = script.eval("new String('"+stringEscape(String.valueOf(mastr))+"');");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }

  public JSObject isMasterJS() {
    boolean mastr=isMaster();
    if(dbgFlag)
      System.out.println("TAgentJS.isMasterJS()="+mastr);
    Object obj=null;
    try {
        // The flag is passed as 1 or 0, which the Boolean constructor turns into true or false.
        obj = script.eval("new Boolean("+(mastr?"1":"0")+");");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }

  public JSObject getGeometryJS() {
    Rectangle rect=getGeometry();
    if(dbgFlag)
      System.out.println("TAgentJS.getGeometryJS()="+rect);
    Object obj=null;
    try {
        // The array holds y, x, height and width in that order, so a script reads the top edge at
        // index 0 and the width at index 3.
        obj = script.eval("new Array("+
                          rect.y+","+
                          rect.x+","+
                          rect.height+","+
                          rect.width+");");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }

  public JSObject isAudioAvailableJS() {
    // Outside a browser, audio is reported available without asking LocalBase.
    boolean aud=(Const.inBrowser()?LocalBase.isAudioAvailable():true);
    if(dbgFlag)
      System.out.println("TAgentJS.isAudioAvailableJS()="+aud);
    Object obj=null;
    try {
        obj = script.eval("new Boolean("+(aud?"1":"0")+");");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }

  public JSObject getApplicationPathJS() {
    LocalBase lb = LocalBase.getLocalBase();
    // Without a local base there is no path, and null is returned before any evaluation.
    if (lb == null) {
      return null;
    }
    String pth=lb.getApplicationPath();
    if(dbgFlag)
      System.out.println("TAgentJS.getApplicationPathJS()=\""+pth+"\"");
    Object obj=null;
    try {
        // pth goes to stringEscape without String.valueOf, so a null path raises
        // NullPointerException there; the catch prints it and null is returned.
        obj = script.eval("new String('"+stringEscape(pth)+"');");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }

  public JSObject getJoinedSessionsNamesJS() {
    String[] sNames=getJoinedSessionsNames();
    if(dbgFlag)
      System.out.println("TAgentJS.getJoinedSessionsNamesJS()="+arrayToString(sNames,"{",",","}"));
    Object obj=null;
    try {
        // Same encoding as getParticipantsNamesJS: each session name is escaped once and wrapped
        // in single quotes.
        obj = script.eval("new Array("+arrayToString(stringEscape(sNames),"'","','","'")+");");
    } catch(Exception e) {
        e.printStackTrace();
    }
    return (JSObject)obj;
  }

  public void setAppVersionJS(String version) {
    if(dbgFlag)
      System.out.println("TAgentJS.setAppVersionJS()="+version);
    setAppVersion(version);
  }

  private String bytesToString(byte[] b) {
    // Decodes with the platform default charset, matching stringToBytes.
    return new String(b);
  }
  private byte[] stringToBytes(String s) {
    return s.getBytes();
  }

  private static String arrayToString(Object[] a) {
    // Convenience form using braces and commas, for example {a,b} for a two-element array.
    return arrayToString(a, "{", ",", "}");
  }

  private static String arrayToString(Object[] a, String pre, String delim,
                      String post)
  {
    // For a null array the length only sizes the buffer; the loop is skipped and the result is
    // just pre and post, for example {} with the default markers.
    int l=(a!=null?a.length:6);
    StringBuffer buf = new StringBuffer(l*10);
    if (pre!=null) buf.append(pre);
    if (a!=null) {
      for (int i=0; i< l; i++) {
        // Elements must be non-null. The arrays built by stringEscape(String[]) meet this, because
        // String.valueOf replaces each null by the text null.
        buf.append(a[i].toString());
        if (i< l-1) buf.append(delim);
      }
    }
    if (post!=null) buf.append(post);
    return buf.toString();
  }
    /**
     * Scriptify a Java string.
     * Escape a string of characters by preceding meta sequences with a backslash
     * "\".  Useful when a string is used as a Javascript string literal.
     * @param st String to escape, must not be null.
     * @return      Scriptified string.
     */
  private static String stringEscape(String st) {
    // Tab, the line terminators, backslash and both kinds of quote are escaped, and every other
    // character passes through unchanged. For example, it's becomes it\'s.
    int sl = st.length();
    StringBuffer buf = new StringBuffer(sl + 8);      // Enough for most backslashes

    for (int i = 0; i < sl; i++) {
      char ch = st.charAt(i);
      switch (ch) {
        case '\t':
          buf.append('\\');
          buf.append('t');
          break;
        case '\n':
          buf.append('\\');
          buf.append('n');
          break;
        case '\r':
          buf.append('\\');
          buf.append('r');
          break;
        case '\u2028':
        case '\u2029':
          // Integer.toHexString gives 2028 or 2029 for these separators, so the output is a
          // backslash, the letter u and those four hex digits, which a JavaScript literal reads
          // back as the same character.
          buf.append("\\u").append(Integer.toHexString(ch));
          break;
        case '\\':
        case '"':
        case '\'':
          buf.append('\\');
          buf.append(ch);
          break;
        default:
          buf.append(ch);
      }
    }

    return buf.toString();
  }

  private static String[] stringEscape(String[] a) {
    // A null array stays null, and each element passes through String.valueOf, so a null element
    // becomes the escaped text null.
    if (a == null) return null;
    String[] r = new String[a.length];
    for (int i = 0; i < a.length; i++) {
      r[i] = stringEscape(String.valueOf(a[i]));
    }
    return r;
  }

  public static TAgentJS createTAgentJS(JSObject scr) {
    try {
      // A TangoException from registering the window yields null, so callers must check the
      // result. A null scr makes TLAgentApplet throw IllegalArgumentException, which is not caught
      // here.
      return new TAgentJS(new TLAgentApplet(scr),scr);
    } catch(TangoException e) {
        return null;
    }
  }

  public static TAgentJS createTAgentFakeJS(JSObject scr, String hName, Number port) {
    try {
      // Builds the agent on a TLAgentFake connected to hName at the port's int value; the same
      // JSObject serves as script for the getters.
      return new TAgentJS(new TLAgentFake(hName,port.intValue()),scr);
    } catch(TangoException e) {
      return null;
    }
  }

  public String toString() {
      return "TAgentJS["+super.toString()+"]";
  }
} // TAgentJS
