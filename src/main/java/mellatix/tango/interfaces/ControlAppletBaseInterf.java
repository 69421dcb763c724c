package mellatix.tango.interfaces;

import mellatix.tango.messages.Message;

public interface ControlAppletBaseInterf {
  public abstract void addApplication(int sessionId, int applicationId,
                                 int meetingType);

  public abstract void removeApplication(int applicationId);

  public abstract void receiveServer(Message msg);

  public abstract void receiveApp(int applicationId, Message msg);

  public abstract void error(int errorType);

  public abstract Object getJSWindow();

  public abstract String getDefaultContent(String param);

  public abstract void unload(String sessionId, String applicationId);
}
