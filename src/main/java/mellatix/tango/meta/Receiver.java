package mellatix.tango.meta;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import mellatix.tango.test.Log;

class Receiver extends Thread {
	private static final String CL = "Receiver";
	private static final String CL2 = "TangoMetaAgent";
	DataInputStream inStream;
	TangoMetaClient client;
    /**
	 * Constructor.
	 * 
	 * @param inStream
	 * @param client
	 * 
	 */
	public Receiver(DataInputStream inStream, TangoMetaClient client) {
		this.inStream = inStream;
		this.client = client;
	}

    /**
	 * Print this object out as a string.
	 * 
	 * @return a string representation
	 */
	public String toString() {
		return "Receiver[]";
	} //toString

    /**
	 * The main read loop.
	 */
	public void run() {
		try {
			for ( ;; ) {
				// length-prefixed message; the body is read and discarded
				int n = inStream.readInt();
				// A negative length ends the loop through the IOException handler.
				if (n < 0)
					throw new IOException("invalid message length: " + n);
				// The buffer is capped at 8192 bytes so a large declared length cannot force one
				// huge allocation; the body is drained in chunks, e.g. n=20000 reads 8192, 8192,
				// then 3616.
				byte[] message = new byte[Math.min(n, 8192)];
				int remaining = n;
				while (remaining > 0) {
					int chunk = Math.min(remaining, message.length);
					inStream.readFully(message, 0, chunk);
					remaining -= chunk;
				}
			} //for
		} catch (EOFException e) {
			// server has disconnected
			Log.err.println(CL2 + "." + CL + ": Server disconnected!", 2);
		} catch (IOException e) {
			Log.err.println(CL2 + "." + CL + ": " + e, 2);
		}
	} //run
}
