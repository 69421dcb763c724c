package mellatix.tango.interfaces;

public interface ControlAppletBaseInterf {

    public void addApplication(int aid, int sid, int at);
    public void removeApplication(int aid);
    public void receiveServer(mellatix.tango.d.e message);
    public void receiveApp(int aid, mellatix.tango.d.e message);
    public void error(int error);
    public Object getJSWindow();
    public String getDefaultContent(String frameName);
}
