/*
 * A ping carries no data. send writes just the PING type int, so the class has no stream
 * constructor and there is no body to read.
 */
package mellatix.tango.messages;

import java.io.DataOutputStream;
import java.io.IOException;

import mellatix.tango.consts.Const;

public class PingMessage extends Message {

  public PingMessage() {
    type = Const.PING;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(Const.PING);
    outStream.flush();
  }

  public String toString() {return "PingMessage[]";}
}
