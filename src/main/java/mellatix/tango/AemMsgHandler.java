/*
 * Forwards each handled message, cast to AppEventMessage, to the first and then the second
 * registered listener, skipping any that are unset.
 */
package mellatix.tango;

import mellatix.tango.messages.AppEventMessage;

// Dispatch incoming AEM messages to the registered listeners
final class AemMsgHandler implements Handler {
	private TLListener   listener;
	private TLListener   otherListener;

	public AemMsgHandler() {
	}
	
	/**
	 * The first call fills the primary slot; a third registration overwrites the second listener.
	 */
	public synchronized void setListener(TLListener l) {
		if(listener == null) {
			listener = l;
		} else {
			otherListener = l;
		}
	}

	public synchronized void handle(Object msg) {
		if(listener != null) {
			listener.receive((AppEventMessage)msg);
		}
		if(otherListener != null) {
			otherListener.receive((AppEventMessage)msg);
		}
	}
}
