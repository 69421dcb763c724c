/*
 * Reads a control-answer message whose payload starts with a subtype byte followed by
 * subtype-specific data. Each public accessor first checks the subtype and throws a
 * RuntimeException naming the actual and expected codes (via CAConsts.toString) on a mismatch.
 * Accessors then decode either the raw data, which still includes the subtype byte, or the copy
 * from getAnswerData(), which drops it. Decoders built on DataInputStream keep what they read
 * before an IOException and return that.
 */
package mellatix.tango.messages;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import mellatix.tango.consts.CAConsts;
import mellatix.tango.consts.Const;

public class CAppAnswerEventMessage extends AppEventMessage {

    private static final String CL = "CaAnswer";

    public CAppAnswerEventMessage(byte[] buf) {
        super(Const.CONTROL, buf);
    }

    private byte getSubType() {
        return super.getData()[0];
    }

    public byte getAnswerType() {
        return getSubType();
    }

    /**
     * Returns a new array holding all bytes after the subtype byte. With empty data the array size
     * is -1, which throws; the exception is printed and null is returned.
     */
    public byte[] getAnswerData() {
        byte[] bufin = null;
        try {
            bufin = super.getData();
            byte[] bufout = new byte[bufin.length - 1];
            System.arraycopy(bufin, 1, bufout, 0, bufin.length - 1);
            return bufout;
        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }

    /**
     * True only when the byte right after subtype 1 equals 10.
     */
    public boolean isMaster() {
        if (getSubType() != 1)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 1));
        if (super.getData()[1] != 10)
            return false;
        else
            return true;
    }

    public String getMastername() {
        if (getSubType() != 3)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 3));
        // The four-argument String constructor with high byte 0 maps each byte to the char of the
        // same value 0–255. It reads getLen()-1 bytes starting after the subtype byte.
        return new String(super.getData(), 0, 1, getLen() - 1);
    }

    public String getUsername() {
        if (getSubType() != 2)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 2));
        return new String(super.getData(), 0, 1, getLen() - 1);
    }

    public Vector getParticipants() {
        if (getSubType() != 5)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 5));
        return processData();
    }


    // Data after the subtype byte is a sequence of length-prefixed names.
    private Vector processData() {
        // Capping len at the array length keeps a declared length larger than the buffer from
        // reading past its end.
        int len = super.getLen();
        int i = 1;
        byte size;
        byte[] buf = super.getData();
        Vector names = new Vector();
        if (len > buf.length)
            len = buf.length;
        // Each entry is a size byte followed by that many bytes. For data {5, 2,'a','b', 1,'c'}
        // this yields "ab" then "c". A negative size or one that overruns the rest stops parsing
        // and keeps the names found so far.
        while (i < len) {
            size = buf[i];
            i++;
            if (size < 0 || size > len - i)
                break;
            names.addElement(new String(buf, 0, i, size));
            i += size;
        }
        return names;
    }

    public Hashtable getPartipuids() {
        if (getSubType() != 125)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 125));
        Hashtable partipuids = new Hashtable();
        byte[] data = getAnswerData();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);

        try {
            // Repeated (int id, modified-UTF name) pairs build a map from name to id. A repeated
            // name keeps the last id.
            while (dis.available() > 0)
            {
                Integer ai = new Integer(dis.readInt());
                String tmpname = dis.readUTF();
                partipuids.put(tmpname, ai);
            }
        } catch (IOException e) {
            System.err.println("CaAnswer.getPartipuids(" + this + ")" +
                    ": error processing PARTIPUID message!: " + e);
            e.printStackTrace();
        }
        return partipuids;
    }

    public Hashtable getRoles() {
        if (getSubType() != 14)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 14));

        Hashtable roles = new Hashtable();
        byte[] data = getAnswerData();

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);

        try {
            // Pairs are keyed by id here, the reverse of getPartipuids; a repeated id keeps the
            // last role name.
            while (dis.available() > 0)
            {
                Integer ai = new Integer(dis.readInt());
                String tmprolename = dis.readUTF();
                roles.put(ai, tmprolename);
            }
        } catch (IOException e) {
            System.err.println("CaAnswer.getRoles(" + this + ")" +
                    ": error processing ROLES message!: " + e);
            e.printStackTrace();
        }
        return roles;
    }

    public Vector getLocalApps() {
        if (getSubType() != 7)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 7));
        Vector apps = new Vector();
        byte[] data = getAnswerData();
        String s;
        // Index 0 of the copied payload is skipped, so entries start at its second byte. Each name
        // is decoded with the platform default charset and parsing stops on a bad length.
        int i = 1;
        while (i < data.length) {
            byte len = data[i++];
            if (len < 0 || len > data.length - i)
                break;
            s = new String(data, i, len);
            i += len;
            apps.addElement(s);

        }
        return apps;
    }

    public Rectangle getGeometry() {
        if (getSubType() != 15)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 15));
        Rectangle result = new Rectangle(-1, -1, -1, -1);
        byte[] data = getAnswerData();

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);

        // All four ints are read before any field is set, so short data leaves the rectangle at
        // (-1,-1,-1,-1) and never partly filled.
        try {
            Integer ai = new Integer(dis.readInt());
            int x = ai.intValue();

            ai = new Integer(dis.readInt());
            int y = ai.intValue();

            ai = new Integer(dis.readInt());
            int width = ai.intValue();

            ai = new Integer(dis.readInt());
            int height = ai.intValue();

            result.y = y;
            result.x = x;
            result.height = height;
            result.width = width;

        } catch (IOException e) {
            System.err.println("CaAnswer.getGeometry(" + this + ")" +
                    ": error processing GEOMETRY message!: " + e);
            e.printStackTrace();
        }
        return result;
    }

    public String getSender() {
        if (getSubType() != 8)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 8));
        String owner;
        byte[] data = getAnswerData();
        // The payload is a length byte, that many sender bytes, then opaque data. For payload
        // {3,'b','o','b',9,9} this returns "bob".
        if (data == null || data.length < 1)
            return null;
        byte len = data[0];
        if (len < 0 || len > data.length - 1)
            return null;
        owner = new String(data, 1, len);
        return owner;
    }

    public byte[] getDatapass() {
        if (getSubType() != 8)
            throw new RuntimeException(CAConsts.toString(getSubType()) + "!=" + CAConsts.toString((byte) 8));
        byte[] result;
        byte[] data = getAnswerData();
        if (data == null || data.length < 1)
            return null;
        byte len = data[0];
        if (len < 0 || len > data.length - 1)
            return null;
        // With the same example the result is {9,9}: total length 6, minus 1 length byte, minus 3
        // sender bytes leaves 2 bytes.
        int reslen = data.length - 1 - len;
        result = new byte[reslen];
        System.arraycopy(data, 1 + len, result, 0, reslen);
        return result;
    }

    public String toString() {
        return "CaAnswer@" + hashCode() + "[" + CAConsts.toString(getSubType()) + "]";
    }
}
