package netscape.javascript;

import java.applet.Applet;
import java.util.Hashtable;

/**
 * Stand-in for the browser's JSObject: a JavaScript object seen from Java. The browser host
 * provides the real class; here a page's window is a JSObject subclass that the host (a test or
 * the local base example) builds and sets for the applets it shows.
 */
public abstract class JSObject {

  private static Hashtable windows = new Hashtable();   // Applet -> JSObject

  public abstract Object getMember(String name);

  public abstract void setMember(String name, Object value);

  public abstract Object getSlot(int index);

  public abstract Object call(String methodName, Object[] args);

  public abstract Object eval(String s);

  /** The window of the page that shows the applet, as the host set it. */
  public static JSObject getWindow(Applet applet) {
    return (JSObject)windows.get(applet);
  }

  /** The host shows the applet in the window. */
  public static void setWindow(Applet applet, JSObject window) {
    windows.put(applet, window);
  }
}
