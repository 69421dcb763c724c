package mellatix.tango;

import mellatix.tango.messages.AppEventMessage;

/** Features of 'Logical Level (Agent)'.
  */
public interface TLAgent {
    /** Returns actual value of sessionId. */
    int getSessionId();
    /** Returns actual value of applicationId. */
    int getApplicationId();
    /** Sends message to all participants (except originator). */
    void send(AppEventMessage msg);
    /** Sends message to listed participants. */
    void send(int[] dst, AppEventMessage msg);
    /** Sets/resets receiver listener and starts communication queue
      * handler (if not yet started).
      */
    void setTLListener(TLListener listener);
    /** Terminates communication with server. */
    void exit();
}
