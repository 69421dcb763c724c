/*
 * An application event of type CONTROL whose first data byte is a request subtype. toString turns
 * that byte into text through CAConsts, so data must hold at least one byte.
 */
package mellatix.tango.messages;

import mellatix.tango.consts.CAConsts;
import mellatix.tango.consts.Const;

public class CAppRequestEventMessage extends AppEventMessage {
  private static final String CL = "CaRequest";

  public CAppRequestEventMessage(byte[] data) {
    super(Const.CONTROL, data);
  }

  private byte getSubType() {
    return getData()[0];
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(CL);
    sb.append("@");
    sb.append(hashCode());
    sb.append("[");
    sb.append(CAConsts.toString(getData()[0]));
    sb.append("]");
    return sb.toString();
  }
}
