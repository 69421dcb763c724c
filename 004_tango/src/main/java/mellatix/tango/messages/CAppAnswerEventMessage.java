/*
 * Decodes answers sent by the control side to an application: the first data byte is a subtype and
 * the rest is a payload whose layout depends on it. Each typed accessor first checks the subtype
 * and throws a RuntimeException naming both subtypes on a mismatch. It then parses the payload,
 * mostly through getAnswerData, which strips the subtype byte.
 */
package mellatix.tango.messages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import mellatix.tango.consts.CAConsts;
import mellatix.tango.consts.Const;

/**
 * 
 * An AppEvent send to the Control Application (CA) in response to a CARequest
 * 
 * @see mellatix.tango.consts.CAConsts for values of getSubType()
 */
public class CAppAnswerEventMessage extends AppEventMessage {

	private final static String CL="CaAnswer";

	public CAppAnswerEventMessage(byte[] data) {
		super(Const.CONTROL, data);
	}
	
	private byte getSubType() {
		return super.getData()[0];
	}

	public byte getAnswerType() {
		return getSubType();
	}
	
	public byte[] getAnswerData() {
        try {
            byte[] a = super.getData();
            // Copies everything after the subtype byte; on empty data the size is -1, the
            // exception is caught and printed, and null is returned.
            byte[] b = new byte[a.length-1];
            System.arraycopy(a, 1, b, 0, a.length-1);
            return b;
        } catch (Exception e) {e.printStackTrace();}
		return null;
	}
	
	public boolean isMaster() {
		if (getSubType()!=1) {
			throw new RuntimeException(CAConsts.toString(getSubType())+"!="+CAConsts.toString((byte) 1));
		}
		// True only when the byte right after subtype 1 equals 10.
		if (super.getData()[1] !=10) {
			return false;
		}
		return true;
	}

	public String getMastername() {
		if (getSubType()!=3) {
			throw new RuntimeException(CAConsts.toString(getSubType())+"!="+CAConsts.toString((byte) 3));
		}
		// The String(byte[], hibyte, offset, count) constructor with hibyte 0 turns each of the
		// getLen()-1 bytes from index 1 into one char with a zero high byte.
		return new String(super.getData() ,0 , 1,  getLen()-1);
	}

	public String getUsername() {
		if (getSubType()!=2) {
			throw new RuntimeException(CAConsts.toString(getSubType())+"!="+CAConsts.toString((byte) 2));
		}
		return new String(super.getData() ,0 , 1,  getLen()-1);
	}

	public Vector getParticipants() {
		if (getSubType()!=5) {
			throw new RuntimeException(CAConsts.toString(getSubType())+"!="+CAConsts.toString((byte) 5));
		}
		return processData();
	}
	
	private Vector processData() {
		int mlen = super.getLen();
		byte[] mdata = super.getData();
		Vector vec = new Vector();
		// The payload is a run of entries, each a one-byte length then that many bytes, starting
		// after the subtype; e.g. 05 02 'a' 'b' 01 'c' gives "ab" and "c". The length is read
		// signed, so an entry must stay within 127 bytes.
		for(int i=1;i<mlen;) {
			int uscli= mdata[i++];
			String user = new String(mdata, 0, i, uscli);
			i+=uscli;
			vec.addElement(user);
		}
		return vec;
	}
	

	/**
	 * returns the sharedID structures
	 */
	public Hashtable getPartipuids() {
		if (getSubType()!=125) {
			throw new RuntimeException(CAConsts.toString(getSubType())+"!="+CAConsts.toString((byte) 125));
		}
		Hashtable table = new Hashtable();
		byte[] data =getAnswerData() ;
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);	
		try {
			// Each record is a big-endian four-byte int followed by a modified-UTF-8 string with a
			// two-byte length; a later record with the same name replaces the earlier one, and a
			// truncated record ends parsing with the pairs read so far.
			while(dis.available() > 0)
			{				
				Integer sharedID =	new Integer(dis.readInt());
				String puidName = dis.readUTF();					
				table.put(puidName, sharedID);
			}
		} catch( IOException ioe) {
			System.err.println(CL+".getPartipuids("+this+")"+": "+"error processing PARTIPUID message!: "+ioe);
			ioe.printStackTrace();
		};
		return table;
	}
	
	public Vector getLocalApps() {
		if (getSubType()!=7) {
			throw new RuntimeException(CAConsts.toString(getSubType())+"!="+CAConsts.toString((byte) 7));
		}
		Vector vec = new Vector();
		byte[] data =getAnswerData() ;
		// Starts at index 1 of the stripped payload, so its first byte is skipped; entries are
		// decoded with the platform default charset.
		int i=1;
		while(i<data.length) {
			int uscli= data[i++];
			String user = new String(data, i, uscli);
			i+=uscli;
			vec.addElement(user);
		}
		return vec;
	}
	
	public String getSender() {
		if (getSubType()!=8) {
			throw new RuntimeException(CAConsts.toString(getSubType())+"!="+CAConsts.toString((byte) 8));
		}
		byte[] data =getAnswerData() ;
		int uscli= data[0];
		return new String(data, 1,uscli);
	}

	public byte[] getDatapass() {
		if (getSubType()!=8) {
			throw new RuntimeException(CAConsts.toString(getSubType())+"!="+CAConsts.toString((byte) 8));
		}
		byte[] data =getAnswerData() ;
		int uscli= data[0];
		// The payload is a sender length byte, the sender bytes, then data; e.g. 6 bytes with
		// length 2 leave 6-1-2 = 3 data bytes copied from index 3.
		byte[] ret= new byte[data.length-1-uscli];
		System.arraycopy(data, 1+uscli, ret, 0, ret.length);
		return ret;
	}
	
	public String toString() {
		return CL+"@"+hashCode()+"["+CAConsts.toString(getSubType())+"]";
	}

}
