package mellatix.tango.structures;

import mellatix.tango.messages.Message;

/** A local application as the local base sees it. */
public interface Handle {
  /** Passes a message on to the application. */
  public void sendLAToApp(Message msg);
  /** Ends the application. */
  public void finish();
  /** Brings the application forward. */
  public void setFocus();
}
