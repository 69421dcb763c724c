package mellatix.tango.messages;

import mellatix.tango.consts.CAConsts;
import mellatix.tango.consts.Const;

/**
 * This is an AppEvent used to send request from the Application to the ControlApplication (CA).
 *
 */

public class CAppRequestEventMessage extends AppEventMessage {

	private final static String CL="CaRequest";
	
	/**
	 * Passes type CONTROL to AppEventMessage, as CAppAnswerEventMessage does. The first data byte
	 * is the subtype.
	 */
	public CAppRequestEventMessage(byte[] data) {
		super(Const.CONTROL, data);
	}
	
	private byte getSubType() {
		return getData()[0];
	}
	
	public String toString() {
		return CL+"@"+hashCode()+"["+CAConsts.toString(getSubType())+"]";
	}
	
}
