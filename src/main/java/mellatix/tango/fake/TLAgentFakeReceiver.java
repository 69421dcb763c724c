/*
 * Reads the server's frames on its own thread and turns them into calls on the owning TLAgentFake.
 * Each frame starts with a type byte: 17 carries an int length and that many payload bytes for
 * receive, 18 and 19 call setMaster with true or false, and other bytes are skipped. The loop ends
 * only when the stream fails or ends.
 */
package mellatix.tango.fake;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

class TLAgentFakeReceiver extends Thread {
  private static final String CL = "TLAgentFakeReceiver";
  
  DataInputStream inStream;
  TLAgentFake client;

  /////////////////////////////////////////////////////////////////

  public TLAgentFakeReceiver(DataInputStream inStream, TLAgentFake client) {
    this.inStream = inStream;
    this.client = client;
    }

  public void run() {
    try {
      while (true) {
        // On end of stream this throws EOFException, which ends the thread.
        byte type = inStream.readByte();
        if (type == 17) {
          // data block: length followed by payload
          int length = inStream.readInt();
          byte[] data = readBlock(length);
          client.receive(data);
          }  
            else if (type == 18) {
            // we are master
            client.setMaster(true);
              }
            else if (type == 19) {
              // we are slave
				      System.out.println("TLAgentFakeReceiver: < SLAVE");
              client.setMaster(false);
              }
            }
    
    } 
    catch(EOFException e) {
      System.err.println(CL + ": Server disconnected!");
      } 
    catch(IOException e) {
      System.err.println(CL + ": " + e);
      e.printStackTrace();
      }
    } 

  private byte[] readBlock(int length) throws IOException {
    if (length < 0)
      throw new IOException("invalid block length: " + length);
    // The buffer starts at most 8192 bytes, so a large announced length is not allocated up front;
    // e.g. 20000 bytes are read as 8192, 8192 and 3616, or in smaller pieces when read returns
    // less.
    ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
    byte[] chunk = new byte[8192];
    int remaining = length;
    while (remaining > 0) {
      int n = inStream.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n < 0)
        throw new EOFException();
      buf.write(chunk, 0, n);
      remaining -= n;
      }
    return buf.toByteArray();
    }

  public String toString() {
    return CL+  "[]";
    }

}
