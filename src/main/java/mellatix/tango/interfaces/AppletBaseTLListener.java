/*
 * Undoes AppletBase.send's framing: DATA messages lose their first byte before reaching the
 * applet's receive; other types pass through unchanged.
 */
package mellatix.tango.interfaces;

import mellatix.tango.TLListener;
import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppEventMessage;

class AppletBaseTLListener implements TLListener {
  private AppletBase ab;

  public AppletBaseTLListener(AppletBase ab) {
    this.ab = ab;
    }

  ///////////////////////////////////////////////////////////////////////

  public void receive(AppEventMessage e) {
    AppEventMessage msg;
    if (e.getType() == Const.DATA) {
      byte[] data = e.getData();

      // drop the leading marker byte
      byte[] data1 = new byte[data.length - 1];
      // Data must hold at least the marker byte; an empty array makes the size above negative and
      // throws.
      System.arraycopy(data, 1, data1, 0, data.length - 1);

      msg= new AppEventMessage(Const.DATA, data1);
      } else {
      msg = e;
      }

    ab.receive(msg);
    }

  }
