/*
 * Gives one local applet a private delivery thread. Messages handed in by sendLAToApp are queued
 * and delivered on that thread, in queue order, to app.receive while the handle's lock is held.
 * remove() unregisters the applet and wakes the thread so it can leave its loop and drop its
 * references. Outgoing messages from the applet go to LocalApplications tagged with this handle's
 * AID. Subclasses decide what caTermination does when finish() is called.
 */
package mellatix.tango.structures;

import mellatix.tango.consts.Const;
import mellatix.tango.interfaces.AppletBaseInterf;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.test.Log;

public abstract class AppletHandle implements Handle, Runnable {
    private static final String CL = "AppletHandle";
    protected AppletBaseInterf app;
    private int AID;
    private LocalApplications lapps;
    private MessageQueue q;
    private boolean exit;
    private Thread th;
    private int closeMode;

    /**
     * The thread starts inside this constructor, so it can run before any subclass constructor
     * body has finished.
     */
    public AppletHandle(AppletBaseInterf app, int aid, LocalApplications applications) {
        this.app = app;
        AID = aid;
        lapps = applications;
        q = new MessageQueue();
        th = new Thread(this, "AppletHandle:" + hashCode());
        exit = false;
        // NONE is the only state in which finish() acts. Switching to CACLOSED makes caTermination
        // run at most once.
        closeMode = Const.NONE;
        th.start();
    }

    public void sendLAToApp(Message msg) {
        q.putMessage(msg);
    }
 
    public synchronized void finish() {
        if (closeMode == Const.NONE) {
            Log.out.println("AppletHandle: finishing application:" + AID, 2);
            closeMode = Const.CACLOSED;
            caTermination();
        }
    }

    public synchronized void setFocus() {
        System.out.println("AppletHandle.setFocus()!!!!!!!!!!!!!!!!!!!!!!!!");
    }


    public void sendAppToOther(AppEventMessage msg) {

        lapps.sendAppToOther(AID, msg);
    }

    public void sendAppToOther(int[] sender_list, AppEventMessage msg) {

        lapps.sendAppToOther(AID, sender_list, msg);
    }

    /**
     * exit must be set before unblocking the queue; otherwise the woken thread could wait again
     * instead of leaving its loop.
     */
    public synchronized void remove() {
        lapps.terminated(AID);
        exit = true;
        q.unblock();
    }

    public void run() {
        Message m;
        AppEventMessage aem;

        while (!exit) {
            m = q.getMessage();
            // Rechecking exit under the lock drops a message taken just as remove() ran. Every
            // queued message must be an AppEventMessage, since the cast would throw otherwise.
            synchronized (this) {
                if (exit)
                    continue;
                aem=(AppEventMessage)m;
                app.receive(aem);
            }
        }
        shutdown();
    }


    protected abstract void caTermination();

    private void shutdown() {
        q.clear();
        q = null;
        app = null;
        lapps = null;
        th = null;
    }

       public String toString() {
        return "AppletHandle[aid=" + AID + "]";
    }
}
