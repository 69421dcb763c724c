package browser;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import netscape.javascript.JSObject;

/**
 * Stand-in for a browser window (or frame) as JavaScript shows it to Java: its members (name, top,
 * document, frames by name, array slots) are set by the host; what the code asks the page to do
 * (each eval text, each call as "name(arg,...)") is kept in order, since no script runs here.
 */
public class JSWindow extends JSObject {

  private Hashtable members = new Hashtable();
  /** What the page was asked to do, in order. */
  public final BlockingQueue<String> asked = new LinkedBlockingQueue<String>();

  /** A top-level window with the given name. */
  public JSWindow(String name) {
    members.put("name", name);
    members.put("top", this);
    members.put("window", this);
  }

  public Object getMember(String name) {
    return members.get(name);
  }

  public void setMember(String name, Object value) {
    members.put(name, value);
  }

  public Object getSlot(int index) {
    return members.get(String.valueOf(index));
  }

  public Object call(String methodName, Object[] args) {
    StringBuffer sb = new StringBuffer(methodName).append("(");
    for (int i = 0; args != null && i < args.length; i++)
      sb.append(i > 0 ? "," : "").append(args[i]);
    asked.add(sb.append(")").toString());
    return null;
  }

  public Object eval(String s) {
    asked.add(s);
    return null;
  }

  public String toString() {
    return "JSWindow[" + members.get("name") + "]";
  }
}
