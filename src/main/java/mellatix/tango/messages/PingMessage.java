package mellatix.tango.messages;

import java.io.DataOutputStream;
import java.io.IOException;

public class PingMessage extends Message {

  public PingMessage() {
    type = 51;
  }


  void send(DataOutputStream outStream) throws IOException {
    outStream.writeInt(51);
    outStream.flush();
  }

  public String toString() {return "PingMessage[]";}
}
