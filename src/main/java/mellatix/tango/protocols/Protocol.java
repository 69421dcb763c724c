package mellatix.tango.protocols;

import mellatix.tango.messages.Net;

/**
 * Base of a connection's protocol: holds the connection it reads from.
 */
public class Protocol {

	protected Net n;

}
