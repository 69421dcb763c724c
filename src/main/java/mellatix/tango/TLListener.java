package mellatix.tango;

import mellatix.tango.messages.AppEventMessage;

/** Receiver of the messages a TLAgent gets. */
public interface TLListener {
    void receive(AppEventMessage msg);
}
