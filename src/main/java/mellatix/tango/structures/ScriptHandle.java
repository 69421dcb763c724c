/*
 * Bridges a JavaScript page script to the local applications. Messages queued by sendLAToApp are
 * decoded on a background thread and passed to Tango_* functions on the script, while the put and
 * ask methods encode outgoing data into messages sent through LocalApplications under this
 * handle's AID. Outgoing data carries a leading type byte that run decodes back: -128 for a plain
 * string, a non-negative value for bytes, and the negated type for a typed string. The thread
 * starts in the constructor and stops once remove sets exit and unblocks the queue.
 */
package mellatix.tango.structures;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import netscape.javascript.JSObject;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppRequestEventMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.test.Log;

public class ScriptHandle implements Handle, Runnable {

    /* console logging */

    private static final String CL = "ScriptHandle";

    /* variables */

    private JSObject script;
    private int AID;
    private LocalApplications lapps;
    private MessageQueue q;
    private boolean exit;
    private Thread th;

    static final int DATA = 1;
    static final int CONTROL = 0;
    static final byte FRAMESMES = (byte)0xCB;

    /* ********************** */
    /* *** PUBLIC METHODS *** */
    /* ********************** */

    public ScriptHandle(JSObject script, int aid,
			LocalApplications lapps){
	System.out.println("ScriptHandle!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

	this.script = script;
	AID = aid;
	this.lapps = lapps;
     	q = new MessageQueue(); 

	th = new Thread(this, CL+":"+hashCode());
	exit = false;
	th.start();
    }

     public void run() {
	byte[] msg;
	Object[] bpar = new Object[2];
	while (!exit) {
	    Message m = q.getMessage();


	    // Rechecked after the blocking getMessage so that whatever it yields after remove has
	    // unblocked the queue is not processed.
	    if (!exit) {
		if (m.getType() == Const.CONTROL) {
		    msg = ((AppEventMessage)m).getData();

		    // A control payload starting with DATA, the byte askMaster also sends, switches the
		    // script's role: a second byte of 0xA calls Tango_setMaster, any other value
		    // Tango_setSlave.
		    if (msg[0] == DATA) {
			if (msg[1] == 0xA)
			    script.call("Tango_setMaster", null);
			else 
			    script.call("Tango_setSlave",null );
		    }
		    else if (msg[0] == FRAMESMES) {
			ByteArrayInputStream bais = new ByteArrayInputStream(msg);
			DataInputStream dis = new DataInputStream(bais);

			try {
			    // Payload layout is the FRAMESMES byte, an int count, then count pairs of UTF
			    // strings, each pair a name and content passed to Tango_respondWindows.
			    dis.readByte(); /* CB */
			    int rec = dis.readInt();
			    for (int i=0; i< rec; i++) {
				String name = dis.readUTF();
				String content = dis.readUTF();
				bpar[0] = name;
				bpar[1] = content;
				script.call("Tango_respondWindows", bpar);
			    }
			}
			catch (IOException e) {
			    Log.err.println(CL+": error processing 203 message!: "+e,
					    2);
			    e.printStackTrace(Log.err);
			}
			finally {
			    try {
				dis.close();
			    }
			    catch (IOException ignored) {
			    }
			}
		    }
		}
		else {
		    msg = ((AppEventMessage)m).getData(); /* type byte followed by payload */
		    int type = msg[0];
		    int length = msg.length - 1;
		    // Example: putStringMessage("5", "hi") sends bytes -5,'h','i'; here type is -5, so the
		    // last branch calls Tango_receiveString with "5" and "hi". Strings are rebuilt one
		    // char per byte with a zero high byte.
		    if (type == -128) {
			bpar[0] = new String(msg, 0, 1, length);

			script.call("Tango_receive", bpar);
		    }
		    else if (type >= 0) {
			bpar[0] = String.valueOf(type);
			byte[] m2 = new byte[length];
			for (int i = 0; i < length;i++)
			    m2[i] = msg[i+1];
			bpar[1] = m2;
			script.call("Tango_receiveBytes",bpar);
		    }
		    else {
			bpar[0] = String.valueOf(-type);
			String m2 = new String(msg, 0, 1, length);

			bpar[1] = m2;
			script.call("Tango_receiveString",bpar);
		    }
		}
	    }
	}
     }

    /**
     * Sends a one-byte FRAMESMES control message, the same marker run decodes into
     * Tango_respondWindows calls.
     */
    public void askWindows() {
	final byte[] msg = new byte[] {FRAMESMES};
	AppEventMessage m = new AppEventMessage(Const.CONTROL, msg);
	lapps.sendAppToOther(AID, m);
    }

    public void putBytesMessage(String sty, byte[] bmes) {
	int ty = Integer.valueOf(sty).intValue();
	int bmes_l = bmes.length;
	byte[] msg = new byte[bmes_l+1];

	msg[0] = (byte)ty;
	for (int i = 0; i < bmes_l; i++)
	    msg[i+1] = bmes[i];
	AppEventMessage m = new AppEventMessage(Const.DATA, msg);

	lapps.sendAppToOther(AID, m);

    }

    /**
     * The type is negated so the receiver tells typed strings apart from byte payloads; getBytes
     * keeps only the low byte of each char.
     */
    public void putStringMessage(String sty, String smes) {
	int ty = -Integer.valueOf(sty).intValue();
	int smes_l = smes.length();
	byte[] bmsg = new byte[smes_l+1];

	bmsg[0] = (byte)ty;
	smes.getBytes(0, smes_l, bmsg, 1);

	AppEventMessage m = new AppEventMessage(Const.DATA, bmsg);

	lapps.sendAppToOther(AID, m);
    }

    public void putMessage(String s){
	int s_l = s.length();
	byte[] msg = new byte[s_l+1];
	msg[0] = -128;
	s.getBytes(0, s_l, msg, 1);

	AppEventMessage m = new AppEventMessage(Const.DATA, msg);

	lapps.sendAppToOther(AID, m);
    }

    public void askMaster() {
	final byte[] msg = new byte[] {DATA};
	CAppRequestEventMessage m = new CAppRequestEventMessage(msg);
	lapps.sendAppToOther(AID, m);
    }

    public void sendLAToApp(Message m){
	q.putMessage(m);
    }

    public void finish() {
	script.call("Tango_finish", null);
    }

    /**
     * Setting exit before unblock lets the thread leave its loop instead of waiting on the queue
     * again.
     */
    public void remove(){
	exit = true;
	q.unblock();

	lapps.terminated(AID);

    }

    public void setFocus(){
	try {
	    script.eval("focus();");
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public String toString(){
	return CL+"[aid="+AID+",scr="+script+"]";
    }

}
