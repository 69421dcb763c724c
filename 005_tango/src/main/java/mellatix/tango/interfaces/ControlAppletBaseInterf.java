/*
 * Declares the callbacks a control applet receives: application changes, server and application
 * messages, error codes, its JavaScript window and default frame content.
 */
package mellatix.tango.interfaces;

import mellatix.tango.messages.Message;

public interface ControlAppletBaseInterf {

    public void addApplication(int aid, int sid, int at);
    public void removeApplication(int aid);
    public void receiveServer(Message message);
    public void receiveApp(int aid, Message message);
    public void error(int error);
    public Object getJSWindow();
    public String getDefaultContent(String frameName);
}
