package mellatix.tango.interfaces;

import mellatix.tango.messages.AppEventMessage;

/** What the local base needs of a registered applet. */
public interface AppletBaseInterf {
  /** Receives a message from the local base. */
  public void receive(AppEventMessage msg);
  /** The applet's window: a JSObject in a browser, an AWT Window outside one. */
  public Object getJSWindow();
}
