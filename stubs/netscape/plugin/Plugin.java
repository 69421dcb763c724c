package netscape.plugin;

/**
 * Stand-in for the browser's plug-in base class. The browser loads the plug-in's native side
 * before it builds the plug-in; here that side is the library tangoplugin, built from
 * stubs/native/tangoplugin.c (see README), found on java.library.path.
 */
public class Plugin {

  static {
    System.loadLibrary("tangoplugin");
  }

  /** Called by the browser once the plug-in is built. */
  public void init() {
  }

  /** Called by the browser when the plug-in is dropped. */
  public void destroy() {
  }
}
