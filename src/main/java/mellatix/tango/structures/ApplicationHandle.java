package mellatix.tango.structures;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.threads.AppThreadIn;
import mellatix.tango.threads.AppThreadOut;

/** A Java application linked to the local base over the local socket. */
public class ApplicationHandle implements Handle {
  private AppThreadIn in;
  private AppThreadOut out;

  public ApplicationHandle(AppThreadIn in, AppThreadOut out) {
    this.in = in;
    this.out = out;
  }

  public void sendLAToApp(Message msg) {
    out.putMessage(msg);
  }

  /** Closes the application's link; its agent sees the connection end. */
  public void finish() {
    in.stop();
  }

  /** Sends the focus answer (122), which brings the application's frame forward. */
  public void setFocus() {
    out.putMessage(new AppEventMessage(Const.CONTROL, new byte[] {122}));
  }

  public String toString() {
    return "ApplicationHandle[" + in + "]";
  }
}
