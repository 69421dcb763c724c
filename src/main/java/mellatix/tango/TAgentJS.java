package mellatix.tango;

import java.awt.Rectangle;
import java.util.Vector;

import netscape.javascript.JSObject;

import mellatix.tango.fake.TLAgentFake;

/** Class implementing JavaScript access to TAgent
  * functionality.
  * NOTE: introducing create*JS() methods is a little bit confusing,
  * may be all functionality should be implemented within create*JS() methods?
  */
public final class TAgentJS extends TAgent
  implements TDataListener, TMasterListener, TParticipantsListener,
             TCrossDataListener {
  /**
   * Tag for log and exception texts; the debug output below spells the class name out literally.
   */
  private static final String CL = "TAgentJS";
  protected JSObject script;
  /**
   * Script-side listeners per event kind, kept in registration order. Each JSObject appears at
   * most once; events are delivered to all of them by this one Java listener.
   */
  protected Vector dataListScr = new Vector();
  protected Vector mastListScr = new Vector();
  protected Vector partListScr = new Vector();
  protected Vector crossListScr = new Vector();
  private boolean dbgFlag = false;
  /** Wraps given TLAgent, evaluating results in given script. */
  private TAgentJS(TLAgent tLAgent, JSObject script) {
    super(tLAgent);
    this.script = script;
  }
  /** Sets DEBUG mode. */
  public void setDbgModeJS(Boolean flag) {
    dbgFlag = flag.booleanValue();
    System.out.println("TAgentJS.setDbgModeJS("+dbgFlag+")");
  }
  /** Returns version of <TAgent> */
  // NOTE: uses 'Wrapper Class Instantiation' from
  //  LiveConnect Overview
  public JSObject getVersionJS() {
    String value = TAgent.getVersion();
    if (dbgFlag) System.out.println("TAgentJS.getVersionJS()="+value);
    Object obj = null;
    try {
      // Returns a script-side String wrapper object rather than a Java string. The value is
      // escaped so quotes or backslashes in it cannot end the literal. On an eval failure the
      // trace is printed and null is returned.
      obj = script.eval("new String('" + jsEscape(value) + "');");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Returns ID (in the server domain) of <TAgent> */
  // NOTE: uses 'Wrapper Class Instantiation' from
  //  LiveConnect Overview
  public JSObject getIdJS() {
    int value = getId();
    if (dbgFlag) System.out.println("TAgentJS.getIdJS()="+value);
    Object obj = null;
    try {
      // The int is placed in the script as a plain numeric literal, so it needs no escaping.
      obj = script.eval("new Number("+value+");");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Terminates communication with server. */
  public void exitJS() {
    if (dbgFlag) System.out.println("TAgentJS.exitJS()");
    exit();
  }
  public void addTDataListenerJS(JSObject listener) {
    if (dbgFlag) System.out.println("TAgentJS.addTDataListenerJS("+listener+")");
    // Removing before adding keeps one entry per listener and moves a re-added listener to the end
    // of the delivery order.
    dataListScr.removeElement(listener);
    dataListScr.addElement(listener);
    addTDataListener(this);
  }
  public void removeTDataListenerJS(JSObject listener) {
    if (dbgFlag) System.out.println("TAgentJS.removeTDataListenerJS("+listener+")");
    dataListScr.removeElement(listener);
    // This agent stays registered with TAgent while any script data listener remains; it is
    // dropped only when the last one goes.
    if (dataListScr.size()==0) removeTDataListener(this);
  }
  /**
   * Control listeners are the master and participants listeners together. The same JSObject lands
   * in both lists and must implement both sets of Tango_* callbacks.
   */
  public void addTControlListenerJS(JSObject listener) {
    addTMasterListenerJS(listener);
    addTParticipantsListenerJS(listener);
  }
  public void removeTControlListenerJS(JSObject listener) {
    removeTMasterListenerJS(listener);
    removeTParticipantsListenerJS(listener);
  }
  public void addTMasterListenerJS(JSObject listener) {
    if (dbgFlag) System.out.println("TAgentJS.addTMasterListenerJS("+listener+")");
    mastListScr.removeElement(listener);
    mastListScr.addElement(listener);
    addTMasterListener(this);
  }
  public void removeTMasterListenerJS(JSObject listener) {
    if (dbgFlag) System.out.println("TAgentJS.removeTMasterListenerJS("+listener+")");
    mastListScr.removeElement(listener);
    if (mastListScr.size()==0) removeTMasterListener(this);
  }
  public void addTParticipantsListenerJS(JSObject listener) {
    if (dbgFlag) System.out.println("TAgentJS.addTParticipantsListenerJS("+listener+")");
    partListScr.removeElement(listener);
    partListScr.addElement(listener);
    addTParticipantsListener(this);
  }
  public void removeTParticipantsListenerJS(JSObject listener) {
    if (dbgFlag) System.out.println("TAgentJS.removeTParticipantsListenerJS("+listener+")");
    partListScr.removeElement(listener);
    if (partListScr.size()==0) removeTParticipantsListener(this);
  }
  public void addTCrossDataListenerJS(JSObject listener) {
    if (dbgFlag) System.out.println("TAgentJS.addTCrossDataListenerJS("+listener+")");
    crossListScr.removeElement(listener);
    crossListScr.addElement(listener);
    addTCrossDataListener(this);
  }
  public void removeTCrossDataListenerJS(JSObject listener) {
    if (dbgFlag) System.out.println("TAgentJS.removeTCrossDataListenerJS("+listener+")");
    crossListScr.removeElement(listener);
    if (crossListScr.size()==0) removeTCrossDataListener(this);
  }
  /** Sends messsage to all participants.
    */
  public void sendJS(String message) {
    if (dbgFlag) System.out.println("TAgentJS.sendJS("+message+")");
    // The message is turned into bytes with the platform default charset, the same one
    // bytesToString() uses when decoding.
    send(stringToBytes(message));
  }
  /** Selective version of send().
    * NOTE: uses 'JavaScript array as JSObject'
    * from LiveConnect Overview
    */
  public void selectiveSendJS(JSObject recipients, String message) {
    // recipients must be a script array: "length" is read as a Number and every slot is cast to
    // String. A non-string element throws ClassCastException before anything is sent.
    int count = ((Number) recipients.getMember("length")).intValue();
    String[] dst = new String[count];
    for (int i = 0; i < count; i++)
      dst[i] = (String) recipients.getSlot(i);
    if (dbgFlag) System.out.println("TAgentJS.selectiveSendJS("+
        arrayToString(dst)+","+message+")");
    selectiveSend(dst, stringToBytes(message));
  }
  /** Sends cross data to one particular participant.
    */
  public void crossSendJS(String dst, String message) {
    if (dbgFlag) System.out.println("TAgentJS.crossSendJS("+
        dst+","+message+")");
    crossSend(dst, stringToBytes(message));
  }
  /** Inherited from TDataListener interface. Called by <TAgent> when
    * data packet has been recieved.
    */
  public void receive(byte[] data) {
    Object[] listeners = dataListScr.toArray(); // a listener may go while others are called
    for (int i=0; i<listeners.length; i++) {
      JSObject listener = (JSObject) listeners[i];
      try {
        listener.eval("setTimeout('Tango_receive(\""+
          jsEscape(jsEscape(bytesToString(data)))+"\")',0);");
      } catch (Exception e) {e.printStackTrace();}
    }
  }
  /** Inherited from TCrossDataListener interface. Called by <TAgent>
    * when cross data packet has been received.
    */
  public void crossReceive(String src, byte[] data) {
    Object[] listeners = crossListScr.toArray(); // a listener may go while others are called
    for (int i=0; i<listeners.length; i++) {
      JSObject listener = (JSObject) listeners[i];
      try {
        listener.eval("setTimeout('Tango_crossReceive(\""+
          jsEscape(jsEscape(src))+"\",\""+
          jsEscape(jsEscape(bytesToString(data)))+"\")',0);");
      } catch (Exception e) {e.printStackTrace();}
    }
  }
  /** Inherited from TMasterListener interface. Called by <TAgent>
    * when master changed.
    */
  public void masterChanged(boolean isMaster, String userName) {
    Object[] listeners = mastListScr.toArray(); // a listener may go while others are called
    for (int i=0; i<listeners.length; i++) {
      JSObject listener = (JSObject) listeners[i];
      try {
        // isMaster is written as a bare true/false literal; only userName needs escaping.
        listener.eval("setTimeout('Tango_masterChanged("+
          (isMaster?"true":"false")
          +",\""+jsEscape(jsEscape(userName))+"\")',0);");
      } catch (Exception e) {e.printStackTrace();}
    }
  }
  /** Inherited from TParticipantsListener interface. Called by <TAgent>
    * when participant joined session.
    */
  public void participantJoined(String userName) {
    Object[] listeners = partListScr.toArray(); // a listener may go while others are called
    for (int i=0; i<listeners.length; i++) {
      JSObject listener = (JSObject) listeners[i];
      try {
        listener.eval("setTimeout('Tango_participantJoined(\""+
          jsEscape(jsEscape(userName))+"\")',0);");
      } catch (Exception e) {e.printStackTrace();}
    }
  }
  /** Inherited from TParticipantsListener interface. Called by <TAgent>
    * when participant has left session.
    */
  public void participantLeft(String userName) {
    Object[] listeners = partListScr.toArray(); // a listener may go while others are called
    for (int i=0; i<listeners.length; i++) {
      JSObject listener = (JSObject) listeners[i];
      try {
        listener.eval("setTimeout('Tango_participantLeft(\""+
          jsEscape(jsEscape(userName))+"\")',0);");
      } catch (Exception e) {e.printStackTrace();}
    }
  }
  /** Returns user name.
  */
  // NOTE: uses 'Wrapper Class Instantiation' from
  //  LiveConnect Overview
  public JSObject getUserNameJS() {
    String value = super.getUserName();
    if (dbgFlag) System.out.println("TAgentJS.getUserNameJS()="+value);
    Object obj = null;
    try {
      obj = script.eval("new String('" + jsEscape(value) + "');");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Returns names of joined participants.
    * NOTE: uses 'Wrapper Class Instantiation' from
    *  LiveConnect Overview
    */
  public JSObject getParticipantNamesJS() {
    return getParticipantsNamesJS();
  }
  /** Returns names of joined participants.
    * NOTE: uses 'Wrapper Class Instantiation' from
    *  LiveConnect Overview
    */
  public JSObject getParticipantsNamesJS() {
    String[] value = getParticipantsNames();
    if (dbgFlag) System.out.println("TAgentJS.getParticipantsNamesJS()="+arrayToString(value));
    Object obj = null;
    try {
      // Each name is escaped and then wrapped in single quotes. For example {"a","b"} gives new
      // Array('a','b'), and no names give new Array(). Names must not be null, since
      // jsEscape(Object[]) calls toString() on each.
      obj = script.eval("new Array(" + jsArrayItems(value) + ");");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Returns role of given user.
  */
  // NOTE: uses 'Wrapper Class Instantiation' from
  //  LiveConnect Overview
  public JSObject getUserRoleJS(String userName) {
    String value = super.getUserRole(userName);
    if (dbgFlag) System.out.println("TAgentJS.getUserRoleJS("+userName+")="+value);
    Object obj = null;
    try {
      obj = script.eval("new String('" + jsEscape(value) + "');");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Returns name of the master.
  */
  // NOTE: uses 'Wrapper Class Instantiation' from
  //  LiveConnect Overview
  public JSObject getMasterNameJS() {
    String value = super.getMasterName();
    if (dbgFlag) System.out.println("TAgentJS.getMasterNameJS()="+value);
    Object obj = null;
    try {
      obj = script.eval("new String('" + jsEscape(value) + "');");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Returns whether this agent is master.
    * NOTE: uses 'Wrapper Class Instantiation' from
    * LiveConnect Overview.
   */
  public JSObject isMasterJS() {
    boolean value = super.isMaster();
    if (dbgFlag) System.out.println("TAgentJS.isMasterJS()="+value);
    Object obj = null;
    try {
      // 1 or 0 is passed to the Boolean constructor, which yields true or false respectively.
      obj = script.eval("new Boolean(" + (value ? 1 : 0) + ");");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Returns geometry as array (y, x, height, width).
   */
  public JSObject getGeometryJS() {
    Rectangle value = super.getGeometry();
    if (dbgFlag) System.out.println("TAgentJS.getGeometryJS()="+value);
    Object obj = null;
    try {
      // The order is y, x, height, width, not Rectangle's x, y, width, height; script code indexes
      // the array in this order.
      obj = script.eval("new Array(" + value.y + "," + value.x + "," +
                                       value.height + "," + value.width  + ");");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Returns whether audio is available.
    * NOTE: uses 'Wrapper Class Instantiation' from
    *  LiveConnect Overview
    */
  public JSObject isAudioAvailableJS() {
    boolean value = super.isAudioAvailable();
    if (dbgFlag) System.out.println("TAgentJS.isAudioAvailableJS()="+value);
    Object obj = null;
    try {
      obj = script.eval("new Boolean(" + (value ? 1 : 0) + ");");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Returns names of joined sessions.
    * NOTE: uses 'Wrapper Class Instantiation' from
    *  LiveConnect Overview
    */
  public JSObject getJoinedSessionsNamesJS() {
    String[] value = getJoinedSessionsNames();
    if (dbgFlag) System.out.println("TAgentJS.getJoinedSessionsNamesJS()="+
      arrayToString(value));
    Object obj = null;
    try {
      obj = script.eval("new Array(" + jsArrayItems(value) + ");");
    } catch (Exception e) {e.printStackTrace();}
    return (JSObject)obj;
  }
  /** Sets application version.
    */
  public void setAppVersionJS(String appVersion) {
    if (dbgFlag) System.out.println("TAgentJS.setAppVersionJS()="+appVersion);
    setAppVersion(appVersion);
  }
  private String bytesToString(byte[] bytes) {
    // Decodes with the platform default charset, the same one stringToBytes() uses to encode.
    return new String(bytes);
  }
  private byte[] stringToBytes(String str) {
    return str.getBytes();
  }
  /** Encodes text for use inside a JavaScript string literal. */
  private static String jsEscape(String s) {
    String str = String.valueOf(s);
    StringBuffer sb = new StringBuffer(str.length()*2);
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
          (c >= '0' && c <= '9') || c == ' ') {
        sb.append(c);
      } else {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for (int j = hex.length(); j < 4; j++) sb.append('0');
        sb.append(hex);
      }
    }
    return sb.toString();
  }
  /** The escaped names as quoted array items, 'a','b'; nothing for no names. */
  private static String jsArrayItems(String[] names) {
    if (names == null || names.length == 0) return "";
    return arrayToString(jsEscape(names),"'","','","'");
  }
  /** Encodes each element for use inside a JavaScript string literal. */
  private static String[] jsEscape(Object[] array) {
    // A null array gives null; null elements are not allowed.
    if (array == null) return null;
    String[] out = new String[array.length];
    for (int i = 0; i < array.length; i++)
      out[i] = jsEscape(array[i].toString());
    return out;
  }
  /** Converts Object[] to human-readable String representation
    * (as for Vector).
    */
  private static String arrayToString(Object[] array) {
    return arrayToString(array,"{",",","}");
  }
  /** Converts Object[] to human-readable String representation
    * (as for Vector).
    */
  private static String arrayToString(Object[] array,
      String preStr, String inStr, String postStr) {
    // When the array is null, INIT only sizes the buffer; the output is then just preStr followed
    // by postStr.
    final int INIT = 6;
    int count = INIT;
    if (array != null) count = array.length;
    StringBuffer strb = new StringBuffer(count*10);
    if (preStr != null) {
      strb.append(preStr);
    }
    if (array != null) {
      // inStr goes only between elements, so {"a","b"} with "{", ",", "}" gives {a,b}.
      for (int m=0,n=count; m<n; m++) {
        strb.append(array[m].toString());
        if (m<n-1) strb.append(inStr);
      }
    }
    if (postStr != null) {
      strb.append(postStr);
    }
    return strb.toString();
  }
  /** Produces agent connected through TLAgentApplet; null on failure. */
  public static TAgentJS createTAgentJS(JSObject script) {
    TAgentJS tAgentJS = null;
    TLAgent tLAgent;
    try {
      tLAgent = new TLAgentApplet(script);
      tAgentJS = new TAgentJS(tLAgent,script);
    } catch (TangoException e) {
      return null;
    }
    return tAgentJS;
  }
  /** Produces agent connected to TLAgentFake; null on failure. */
  public static TAgentJS createTAgentFakeJS(
                 JSObject script,String userRole,Number userRoleUserId) {
    TAgentJS tAgentJS = null;
    TLAgent tLAgent;
    try {
      // userRoleUserId arrives from script as a Number and is narrowed with intValue().
      tLAgent = new TLAgentFake(userRole, userRoleUserId.intValue());
      tAgentJS = new TAgentJS(tLAgent,script);
    } catch (TangoException e) {
      return null;
    }
    return tAgentJS;
  }
  public String toString() {
    return "TAgentJS["+super.toString()+"]";
  }
}
