package mellatix.tango.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of every message that Net sends and receives: the type id goes first on the wire.
 */
public abstract class Message {

  int type;

  public int getType() {return type;}

  abstract void send(DataOutputStream outStream) throws IOException;
}
