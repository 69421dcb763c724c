/*
 * Keeps the table of running local applications, keyed by AID, and routes their messages. Traffic
 * from an application is split by type: control messages go to the ControlApplication, and data is
 * rewrapped with the sender's AID for the CentralServer. Data from the server and messages from
 * the control application are looked up by AID and queued on the matching Handle. Handles leave
 * the table through finish, finishAll or terminated, and finishAll does its work on a new thread.
 * initAssociations must run before any routing or registration, since those calls use ca and cs.
 */
package mellatix.tango.structures;

import java.util.Enumeration;
import java.util.Hashtable;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.GroupEventMessage;
import mellatix.tango.test.Log;

public class LocalApplications implements Runnable {
    private static final String CL = "LocalApplications";
    private ControlApplication ca;
    private CentralServer cs;

    /**
     * Maps Integer AID to Handle; Hashtable locks each call, and the synchronized methods also
     * lock this object.
     */
    private Hashtable HandleTable = new Hashtable();

    public LocalApplications() {
    }

    public void initAssociations(ControlApplication ca, CentralServer cs) {
        this.ca = ca;
        this.cs = cs;
    }

    /**
     * AID 0 is rejected. A duplicate AID is logged, and cs.started is not called for it.
     * Hashtable.put throws NullPointerException on a null handle, and that is caught and logged
     * here.
     */
    public synchronized void addApplication(Handle hnd, int aid, int sid) {
        Integer iaid;

        if (aid == 0) {
            Log.err.println(CL + ".addApplication(): invalid aid!", 2);
            return;
        }
        iaid = new Integer(aid);
        if (HandleTable.containsKey(iaid) == false) {
            try {
                HandleTable.put(iaid, hnd);
            } catch (Exception e) {
                Log.err.println(CL + ".addApplication(): invalid handle!: " + e, 2);
                e.printStackTrace(Log.err);
            }
            cs.started(aid, sid);
        } else
            Log.err.println(CL + ".addApplication(): application already added!",
                    2);
    }

    /**
     * Called when a handle is removed; the control application is told before the entry leaves the
     * table.
     */
    public synchronized void terminated(int aid) // from Handle
    {
        Integer iaid = new Integer(aid);
        ca.removeApplication(aid);
        HandleTable.remove(iaid);
    }

    /**
     * CONTROL messages go unchanged to the control application with the sender AID. For DATA only
     * the payload is kept and wrapped in an EventMessage carrying the sender. PING is dropped on
     * purpose.
     */
    public void sendAppToOther(int sender, AppEventMessage msg) {
        int type = msg.getType();
        byte[] data = msg.getData();
        EventMessage emsg;

        switch (type) {
            case Const.CONTROL:
                ca.sendLAToCAB(sender, msg);
                break;
            case Const.DATA:
                emsg = new EventMessage(sender, data);
                cs.sendLAToCS(emsg);
                break;
            case Const.PING:
                break;
            default:
                Log.err.println(CL + ".sendAppToOther(): unknown message type: " +
                        type + "!",
                        2);
                break;
        }
    }

    /**
     * Only DATA is sent as a group message to the listed AIDs; any other type is dropped without
     * logging.
     */
    public void sendAppToOther(int sender, int[] sendee_list, AppEventMessage msg) {
        int type = msg.getType();
        byte[] data = msg.getData();
        GroupEventMessage gemsg;

        if (type == Const.DATA) {
            gemsg = new GroupEventMessage(sender, sendee_list, data);
            cs.sendLAToCS(gemsg);
        }
    }

    public synchronized boolean appInSession(int aid) {
        Integer iaid = new Integer(aid);
        return HandleTable.containsKey(iaid);
    }

    public synchronized void finish(int aid) {
        Integer iaid = new Integer(aid);
        // Removing the entry before calling finish keeps a second finish(aid) from reaching the
        // same handle; it logs "no such application" instead.
        Handle hnd = (Handle) HandleTable.remove(iaid);

        if (hnd != null) {
            hnd.finish();
        } else
            Log.err.println(CL + ".finish(" + aid + "): no such application!",
                    2);
    }

    public synchronized void finishAll() {
        Thread th;

        // The handles are finished on a new thread, so the caller does not wait for each handle's
        // finish.
        th = new Thread(this, "LocalApplications:" + hashCode());
        th.start();
    }

    public void run() {
        Integer iaid;
        Handle hnd;
        Enumeration e;

        e = HandleTable.keys();
        Log.out.println(CL + ".run()", 2);
        while (e.hasMoreElements()) {
            iaid = (Integer) e.nextElement();
            hnd = (Handle) HandleTable.remove(iaid);
            if (hnd != null)   // another thread may have finished it already
                hnd.finish();
        }
    }

    public void setFocus(int aid) {
        Integer iaid = new Integer(aid);
        Handle hnd = (Handle) HandleTable.get(iaid);

        if (hnd != null) {
            hnd.setFocus();
        } else
            Log.err.println(CL + ".setFocus(" + aid + "): no such application!",
                    2);
    }

    public void sendCAToApp(int aid, AppEventMessage msg) {
        Integer iaid = new Integer(aid);
        Handle hnd = (Handle) HandleTable.get(iaid);
        if (hnd != null) {
            hnd.sendLAToApp(msg);
        } else
            Log.err.println(CL + "sendCAToApp(" + aid + "): no such application!",
                    2);
    }

    public void end() {
        ca = null;
        cs = null;
    }

    /**
     * The AID carried by the server message selects the handle, and its payload is rewrapped as a
     * DATA AppEventMessage. An unknown AID is only logged.
     */
    public void sendCSToApp(EventMessage msg) {
        int aid = msg.getAID();
        byte[] data = msg.getData();
        AppEventMessage aemsg;
        Integer iaid = new Integer(aid);
        Handle hnd = (Handle) HandleTable.get(iaid);

        if (hnd != null) {
            aemsg = new AppEventMessage(Const.DATA, data);
            hnd.sendLAToApp(aemsg);
        } else
            Log.err.println(CL + "sendCAToApp(): no such application: " +
                    aid + "!",
                    2);
    }

    public void list() {
        Enumeration aenum = HandleTable.keys();
        int aid;
        Log.out.println(CL + ".list():", 2);
        while (aenum.hasMoreElements()) {
            aid = ((Integer) aenum.nextElement()).intValue();
            Log.out.println(" AID=" + aid, 2);
        }
    }
}
