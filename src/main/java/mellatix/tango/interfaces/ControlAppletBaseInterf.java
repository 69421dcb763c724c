/*
 * Declares eight methods for a control applet base. They add and remove applications by id, take
 * messages from the server or from one application, report an error code, and handle calls about a
 * window object and named frames.
 */
package mellatix.tango.interfaces;

import mellatix.tango.messages.Message;

public interface ControlAppletBaseInterf {
  public abstract void addApplication(int applicationId, int sessionId,
                                 int meetingType);

  public abstract void removeApplication(int applicationId);

  public abstract void receiveServer(Message msg);

  public abstract void receiveApp(int applicationId, Message msg);

  public abstract void error(int errorType);

  public abstract Object getJSWindow();

  public abstract String getDefaultContent(String frameName);

  public abstract void unload(String frameName, String address);
}
