package netscape.security;

/**
 * Stand-in for the browser's privilege manager. Outside the browser's sandbox every privilege is
 * already held, so asking for one does nothing.
 */
public class PrivilegeManager {

  public static void enablePrivilege(String privilege) {
  }
}
