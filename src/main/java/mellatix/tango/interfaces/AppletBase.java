package mellatix.tango.interfaces;

import java.applet.Applet;

import mellatix.tango.TLAgentApplet;
import mellatix.tango.TLListener;
import mellatix.tango.TangoException;
import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppRequestEventMessage;

/** This class wraps Applet and TangoLinc
  Example of usage: 
  <pre>
  public class ExampleApplet extends AppletBase {

    public void receive(AppEventMessage event) {
      System.out.println("ExampleApplet: received: " + event);
      }

    public void init() {
      super.register();
      AppEventMessage event = new AppEventMessage(Const.DATA, new byte[] {0,0,0,0,'m','s','g',1});
      send(event);
      }    
    }
  </pre>
  */
public abstract class AppletBase extends Applet implements TLListener {
  private static final String CL = "AppletBase";
  
  /////////////////////////////////////////////////////////////////////////////

  private AppletBaseTLListener list;
  private TLAgentApplet agent;

  public AppletBase() {
    }

  //////////////////////////////////////////////////////////////////////////
  // public interface //////////////////////////////////////////////////////

  public void register() {
    try {
      list = new AppletBaseTLListener(this);
      agent = new TLAgentApplet(this);
      agent.setTLListener(list);
      } 
    catch (TangoException e) {
      // When the agent cannot be created, agent stays null, so a later send would fail.
      throw new RuntimeException(CL + ": not in Tango: " + e.getMessage());
      } 
    // master request
    byte b[] = new byte[1];
    // Byte 1 is CAConsts.ISMASTER, asking whether this side is master; send needs agent set, so
    // register must run before any send.
    b[0]=1;
    send(new CAppRequestEventMessage(b));
    }

  public void send(AppEventMessage e) {
    AppEventMessage msg;
    // Type 31 (Const.DATA) gets a -128 marker byte in front: an 8-byte payload goes out as 9
    // bytes. The caller's array is not changed.
    if (e.getType() == Const.DATA) {
      byte[] data = e.getData();
      byte[] data1 = new byte[data.length + 1];
      // leading marker byte, stripped again by AppletBaseTLListener
      data1[0] = -128;
      System.arraycopy(data, 0, data1, 1, data.length);
      msg = new AppEventMessage(Const.DATA, data1);
      } else {
      msg = e;
      }
    agent.send(msg);
    }

  public abstract void receive(AppEventMessage e);


  public void destroy() {
    // Safe to call when register never ran or failed, since agent is then null.
    if(agent != null) {
      agent.exit();
      }
    super.destroy();
    }


}
