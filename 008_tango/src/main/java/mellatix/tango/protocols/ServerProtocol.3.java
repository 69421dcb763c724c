/*
 * Serves one client connection on the server, acting on messages the client sends and replying
 * through its outgoing thread out or through other users' threads found in comThread. The shared
 * tables held by dbThread (users, participants, sessions, applications, application sets) are read
 * and changed inside synchronized (dbThread) blocks in most handlers. LOGIN must succeed before
 * the other handlers do anything except log an error, because it sets logged_in and UID. Joining a
 * session is a two-step exchange: JOIN to JASK to the master, answered by JANS, or RJOIN to RASK
 * to the invited user, answered by RANS. Either path ends with a CommandMessage that creates a
 * disabled application, and STARTED later enables it. Application and session numbers come from
 * two static counters shared by every instance of this class.
 */
package mellatix.tango.protocols;

import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import mellatix.tango.consts.Const;
import mellatix.tango.messages.AppSetMessage;
import mellatix.tango.messages.AppSetUpdateMessage;
import mellatix.tango.messages.CommandMessage;
import mellatix.tango.messages.EventMessage;
import mellatix.tango.messages.FinishMessage;
import mellatix.tango.messages.GroupEventMessage;
import mellatix.tango.messages.JansMessage;
import mellatix.tango.messages.JaskMessage;
import mellatix.tango.messages.JoinMessage;
import mellatix.tango.messages.LogaccMessage;
import mellatix.tango.messages.LoginMessage;
import mellatix.tango.messages.LogoutMessage;
import mellatix.tango.messages.MansMessage;
import mellatix.tango.messages.MaskMessage;
import mellatix.tango.messages.MasterMessage;
import mellatix.tango.messages.Message;
import mellatix.tango.messages.PingMessage;
import mellatix.tango.messages.RansMessage;
import mellatix.tango.messages.RaskMessage;
import mellatix.tango.messages.ResetMessage;
import mellatix.tango.messages.RjoinMessage;
import mellatix.tango.messages.StartedMessage;
import mellatix.tango.messages.SupdMessage;
import mellatix.tango.server.LicenseManager;
import mellatix.tango.structures.Applications;
import mellatix.tango.structures.DbSessions;
import mellatix.tango.test.Log;
import mellatix.tango.threads.ComThread;
import mellatix.tango.threads.DbThread;
import mellatix.tango.threads.ThreadOut;
import mellatix.tango.threads.Timeout;

/**
 * Serwerowa wersja protokolu. Obsluguje komunikaty nadchodzace z sieci.
 */
public class ServerProtocol extends Protocol 
{
    /** Identyfikator klasy */
    private static final String CL="ServerProtocol";
    /** Watek wysylajacy  */
    protected ThreadOut out;
    /** Watek zarzadzajacy  */
    protected ComThread comThread;
    /** Watek zarzadzajacy baza danych */
    protected DbThread dbThread;
    /** Timeout */
    protected Timeout timeout;
    /** Numer  identyfikacyjny uzytkownika */
    protected int UID;
    // Czy dokonano logowania
    private boolean logged_in;

    
    /**
     * Konstruktor protokolu serwera.
     */
    public ServerProtocol(ThreadOut out,ComThread comThread,DbThread dbThread,Timeout timeout) 
    {
    	// Keeps the handles shared with the rest of the server; out is this client's own sender,
    	// which sendControl later compares by reference to skip the sender.
    	this.out=out;
    	this.comThread=comThread;
        this.dbThread=dbThread;
        this.timeout=timeout;
    	// UID stays 0 until LOGIN succeeds, and every failed LOGIN sets it back to 0, so log lines
    	// written before login carry 0.
    	UID=0;
    	logged_in=false;
    }

    /**
     * Odbieranie wiadomosci JOIN. 
     */
    public void handleJOIN(JoinMessage m)
    {
        Log.out.println(CL+"."+UID+".handleJOIN("+m+")",2);
	int SID=m.getSID();
        int AT=m.getAT();
        // Every handler except PING begins with this gate, so messages received before a
        // successful LOGIN are logged and dropped without a reply.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleJOIN(): user not logged!",2);        
            return;
        }
        // Holding the dbThread lock makes the membership check and the insert below one step, with
        // respect to other handlers that lock the same object.
        synchronized (dbThread)
        {
            // sprawdz, czy uid nie jest juz w sesji
            if ( dbThread.getApplications().inSession(SID,UID)) {
                Log.err.println(CL+"."+UID+".handleJOIN(): user already in session!",2);
            } else if (SID==0) {
                // gdy SID=0, utworz nowa sesje i umiesc w tablicy sesji
                SID=assignSID();
                dbThread.getSessions().addSession(SID,AT,UID);
                comThread.getSessionTable().addSession(SID);
                Log.out.println(CL+"."+UID+".handleJOIN(): new SID="+SID+", type="+dbThread.getSessions().getType(SID),2);
                // dodaj uid i zablokuj (AID,SID,UID)
                int AID=assignAID();
                dbThread.getApplications().addApplication(AID,SID,UID);
                Log.out.println(CL+"."+UID+".handleJOIN(): added AID="+AID+" to SID="+SID+" and disabled",2);
                // The reply gives the client its new AID with command "EMPTY"; the application
                // stays disabled until the client answers with STARTED for that AID.
                CommandMessage c=new CommandMessage(AT,"EMPTY",AID,SID);
                out.putMessage(c);
            } else {
                // jesli sesja SID istnieje (tzn ma mastera)
                int MID=dbThread.getSessions().getMaster(SID);
                // getMaster returns -1 for an unknown SID, and that is how every handler here
                // tests whether a session exists.
                if (MID==-1) {
                    Log.err.println(CL+"."+UID+".handleJOIN(): SID="+SID+" does not exist!",2);
                    return;
                }
                // znajdz go w tabeli i wyslij wiadomosc JASK(SID,UID)
                comThread.getThread(MID).putMessage(new JaskMessage(AT,SID,UID));
            }
        }
        // The listing runs after the lock is released.
        dbThread.getApplications().list();
        dbThread.getSessions().list();
    }

    /**
     * Odbieranie wiadomosci JANS. 
     */    
    public void handleJANS(JansMessage m)
    {
        Log.out.println(CL+"."+UID+".handleJANS("+m+")",2);
        int AT=m.getAT();
        int SID=m.getSID();
        int UIDm=m.getUID();
        int answer=m.getAnswer();
        // Runs in the master's instance: UID is the master and UIDm is the user who sent the JOIN.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleJANS(): user not logged!",2);        
            return;
        }
        synchronized (dbThread){
            // Only the current master of SID may answer; this also rejects an unknown SID, since
            // getMaster then returns -1.
            if ( dbThread.getSessions().getMaster(SID)!=UID) {
                Log.err.println(CL+"."+UID+".handleJANS(): JANS message send by non-master user!",2);
                return;
            }
            if ( dbThread.getParticipants().isLoggedIn(UIDm) ) {
                // if answer==29 (NOTGRANTED), send JANS to UIDm
                if (answer==Const.NO){
                    Log.out.println(CL+"."+UID+".handleJANS(): master does not agree",2);
                    Log.out.printSESSION_JOIN(dbThread.getUsers().getName(UIDm),UIDm,dbThread.getUsers().getName(UID),UID,AT,SID,0,"NI","FAILED_DENIED",new Date());
                    // A refusal is forwarded unchanged to the requester's thread, or logged when
                    // that user has no registered thread.
                    ThreadOut w=comThread.getThread(UIDm);       
                    if(w!= null)
                        w.putMessage(m);
                    else
                        Log.err.println(CL+"."+UID+".handleJANS(): UID="+UIDm+" not logged in",2);
                    return;
                }
                // sprawdz czy sesja istnieje
                if ( dbThread.getSessions().getMaster(SID)==-1) {
                    Log.err.println(CL+"."+UID+".handleJANS(): SID="+SID+" does not exist!",2);
                    return;
                }
                // sprawdz czy uid juz nie jest w sesji
                if ( dbThread.getApplications().inSession(SID,UIDm) ) {
                    Log.err.println(CL+"."+UID+".handleJANS(): UID="+UIDm+" already in SID="+SID,2);
                    return;
                }
                // sprawdz czy AT sie zgadza
                if ( AT!=dbThread.getSessions().getType(SID) ) {
                    Log.err.println(CL+"."+UID+".handleJANS(): wrong AT!",2);
                    return;
                }
                // dodaj uid i zablokuj (AID,SID,UID)
                int AID=assignAID();
                // znajdz watek UIDm w tabeli
                ThreadOut w=comThread.getThread(UIDm);
                // The new application is registered under the requester UIDm, not the master, and
                // the CommandMessage goes to the requester's thread w rather than to out.
                dbThread.getApplications().addApplication(AID,SID,UIDm);
                Log.out.println(CL+"."+UID+".handleJANS(): AID"+AID+" added to SID="+SID+" and disabled",2);
                // wyslij polecenie CommandMessage
                w.putMessage(new CommandMessage(AT,"EMPTY",AID,SID));
            } else {
                Log.err.println(CL+"."+UID+".handleJANS(): UID="+UIDm+" not logged in!",2);
            }   
        }
    }

    /**
     * Odbieranie wiadomosci STARTED. 
     */    
    public void handleSTARTED(StartedMessage m)
    {
        Log.out.println(CL+"."+UID+".handleSTARTED("+m+")",2);
    	int AID=m.getAID();
    	int SID=m.getSID();
        // Confirms that the client has launched the application for an AID it received in a
        // CommandMessage.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleSTARTED(): user not logged!",2);        
            return;
        }
    	synchronized (dbThread) {
            // An owner of -1 means the AID is unknown; it is let through here so that the
            // getSession check below reports it and tells the client to drop it.
            int owner=dbThread.getApplications().getUser(AID);
            if (owner!=UID && owner!=-1) {
                Log.err.println(CL+"."+UID+".handleSTARTED(): wrong UID!",2);
                return;
            }
            // Example: for AID 4 owned by UID 7 in session 2, oldSID is 2; the application is
            // enabled and the session is enabled on its first started application.
            int oldSID=dbThread.getApplications().getSession(AID);
            if(oldSID!=-1){
                // Enabling must come before the broadcasts below, because handleLOGIN sends
                // ADDUPDATE only for enabled applications to users who log in later.
                dbThread.getApplications().enableApp(AID);
                if (!dbThread.getSessions().isEnabled(oldSID))
                    dbThread.getSessions().enableSession(oldSID);
                // zarejestruj apliakcje w tablicy tablic
                comThread.getSessionTable().addApplication(oldSID,out,AID);
                Log.out.println(CL+"."+UID+".handleSTARTED(): AID="+AID+" enabled",2);
                String name=dbThread.getUsers().getName(UID);
                int type=dbThread.getSessions().getType(oldSID);
                // rozeslij komunikaty joined i master do wszystkich
	    	if(dbThread.getSessions().getMaster(oldSID)==UID){
                    Log.out.println(CL+"."+UID+".handleSTARTED(): AID="+AID+" is master",2);
		    SupdMessage s1=new SupdMessage(Const.ADDUPDATE,oldSID,type,UID,name);
		    SupdMessage s2=new SupdMessage(Const.MASTERUPDATE,oldSID,type,UID,name);
		    sendToAll(s1);	sendToAll(s2);
                    Log.out.printSESSION_START(name,UID,type,oldSID,"OK",new Date());
                    Log.out.printSESSION_JOIN(name,UID,name,UID,type,oldSID,AID,"NI","OK",new Date());
            	}else{
                    // A member other than the master only adds an ADDUPDATE broadcast, and its
                    // join is logged against the current master.
                    Log.out.println(CL+"."+UID+".handleSTARTED(): AID="+AID+" is not master",2);
	    	    SupdMessage s1=new SupdMessage(Const.ADDUPDATE,oldSID,type,UID,name);
                    sendToAll(s1);
                    int MID=dbThread.getSessions().getMaster(oldSID);
                    Log.out.printSESSION_JOIN(name,UID,dbThread.getUsers().getName(MID),MID,type,oldSID,AID,"NI","OK",new Date());
            	}  
            }else{
                // For an unknown AID only this client is told, through REMOVEUPDATE with the SID
                // from the message and type 0.
                Log.err.println(CL+"."+UID+".handleSTARTED(): AID="+AID+" does not exists!",2);
                SupdMessage s=new SupdMessage(Const.REMOVEUPDATE,SID,0,UID,"");
                out.putMessage(s);
            }
        }
    }

    /**
     * Odbieranie wiadomosci FINISH. 
     */    
    public void handleFINISH(FinishMessage m)
    {
        Log.out.println(CL+"."+UID+".handleFINISH("+m+")",2);
        int AID=m.getAID();
        // Only the owner of an application may finish it; finish then decides whether the whole
        // session ends.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleFINISH(): user not logged!",2);        
            return;
        }
        synchronized (dbThread){
            int UIDm=dbThread.getApplications().getUser(AID);
            // sprawdz czy apliakcja istnieje
            if (UIDm!=UID){
                if (UIDm==-1)
                    Log.err.println(CL+"."+UID+".handleFINISH(): AID="+AID+" does not exist!",2);
                else
                    Log.err.println(CL+"."+UID+".handleFINISH(): wrong UID!",2);
                return;
            }
            // finish runs inside the lock here, as it does in handleRESET and in the logout call
            // from handleLOGOUT.
            finish(AID);
        }
        dbThread.getApplications().list();
        dbThread.getSessions().list();
    }
    
    /** 
     * Odbieranie wiadomosci EVENT. 
     */
    public void handleEVENT(EventMessage m)
    {
        // Nothing is logged for events. An AID of -7 sends the event straight to every other
        // connection through sendControl; any other AID is passed to comThread's queue for
        // routing.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleEVENT(): user not logged!",2);        
            return;
        }
        // wyslij wiadomosc do ComThread do dalszego przetwarzania
        if (m.getAID()==-7)
            sendControl(m);
        else
            this.comThread.putMessage(m);
    } 
        
    /**
     * Odbieranie wiadomosci RJOIN. 
     */    
    public void handleRJOIN(RjoinMessage m)
    {
        Log.out.println(CL+"."+UID+".handleRJOIN("+m+")",2);
        int AT=m.getAT();
        int SID=m.getSID();
        int rUID=m.getRemoteUID();
        // The master invites a remote user. The checks run in order: session exists, sender is its
        // master, rUID is logged in, rUID is not already a member, type matches.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleRJOIN(): user not logged!",2);        
            return;
        }
        synchronized (dbThread)
        {
            // sprawdz czy sesja istnieje
            if ( dbThread.getSessions().getMaster(SID)==-1) { 
                Log.err.println(CL+"."+UID+".handleRJOIN(): SID="+SID+" does not exist!",2); 
                return; 
            }
            if ( dbThread.getSessions().getMaster(SID)!=UID) {
                Log.err.println(CL+"."+UID+".handleRJOIN(): RJOIN message send by non-master user!",2);
                return;
            }
            if ( !dbThread.getParticipants().isLoggedIn(rUID) ) {
                Log.err.println(CL+"."+UID+".handleRJOIN(): rUID="+rUID+" not logged in!",2);
                return;
            }
            if ( dbThread.getApplications().inSession(SID,rUID) ) {
                // An invitation to a user who is already a member is logged as normal output, not
                // as an error, and nothing is sent.
                Log.out.println(CL+"."+UID+".handleRJOIN(): rUID="+rUID+" already in SID="+SID,2);
                return;
            }
            if ( AT!=dbThread.getSessions().getType(SID) ) {
                Log.err.println(CL+"."+UID+".handleRJOIN(): wrong AT!",2);
                return;
            }
            // utworz komunikat RASK i wyslij do rUID
            RaskMessage ask=new RaskMessage(AT,SID,UID);
            // RASK carries the master's UID; invite records rUID for SID so that the later RANS
            // can be matched against it with takeInvitation.
            comThread.getThread(rUID).putMessage(ask);
            dbThread.getSessions().invite(SID,rUID);
        }
    }
    
    /**
     * Odbieranie wiadomosci RANS. 
     */    
    public void handleRANS(RansMessage m)
    {
        Log.out.println(CL+"."+UID+".handleRANS("+m+")",2);
        int AT=m.getAT();
        int SID=m.getSID();
        int answer=m.getAnswer();
        int rUID=m.getRemoteUID();
        int lUID=m.getLocalUID();
        // Runs in the invited user's instance: lUID is the master who sent the invitation and rUID
        // must be this user.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleRANS(): user not logged!",2);        
            return;
        }
        synchronized (dbThread){
            if ( dbThread.getSessions().getMaster(SID)==-1) { 
                Log.err.println(CL+"."+UID+".handleRANS(): SID="+SID+" does not exist!",2); 
                return; 
            }
            // The inviting master must still be logged in and still be the master of SID when the
            // answer arrives.
            if (!dbThread.getParticipants().isLoggedIn(lUID)) {
                Log.err.println(CL+"."+UID+".handleRANS(): UID="+lUID+" not logged in!",2); 
                return;
            }
            if ( dbThread.getSessions().getMaster(SID)!=lUID) { 
                Log.err.println(CL+"."+UID+".handleRANS(): RANS message send by non-master user!",2);
                return; 
            }
            // sprawdz czy rUID rowne UID
            if ( rUID!=UID ) {
                Log.err.println(CL+"."+UID+".handleRANS(): rUID!=UID",2);
                return;
            }
            // sprawdz czy master zaprosil UID (RJOIN)
            if ( !dbThread.getSessions().takeInvitation(SID,UID) ) {
                Log.err.println(CL+"."+UID+".handleRANS(): UID="+UID+" not invited to SID="+SID,2);
                return;
            }
            if (answer==Const.NO){
                Log.out.println(CL+"."+UID+".handleRANS(): user does not agree for joining session",2);
                Log.out.printSESSION_JOIN(dbThread.getUsers().getName(rUID),rUID,dbThread.getUsers().getName(lUID),lUID,AT,SID,0,"NI","FAILED_REMOTEDENIED",new Date());
                // A refusal goes unchanged to the master's thread.
                ThreadOut w=comThread.getThread(lUID);
                if(w!=null)
                    w.putMessage(m);
                else
                    Log.err.println(CL+"."+UID+".handleRANS(): UID="+lUID+" not logged in!",2);
                return;
            }  
            // sprawdz czy uid juz nie jest w sesji
            if (dbThread.getApplications().inSession(SID,UID)) {
                Log.err.println(CL+"."+UID+".handleRANS(): UID="+UID+" already in SID="+SID,2);
                return;
            }
            // sprawdz czy AT sie zgadza
            if ( AT!=dbThread.getSessions().getType(SID) ) {
                Log.err.println(CL+"."+UID+".handleRANS(): wrong AT!",2);
                return;
            }
            // dodaj uid i zablokuj (AID,SID,UID)
            int AID=assignAID();
            dbThread.getApplications().addApplication(AID,SID,UID);
            Log.out.println(CL+"."+UID+".handleRANS(): AID="+AID+" added to SID="+SID,2);
            CommandMessage cm=new CommandMessage(AT,"EMPTY",AID,SID);
            out.putMessage(cm);
        } 
    } 


    /**
     * Odbieranie wiadomosci MASTER. 
     */    
    public void handleMASTER(MasterMessage m)
    {
        Log.out.println(CL+"."+UID+".handleMASTER("+m+")",2);
        int SID=m.getSID();
        // A member asks to become master; the request goes to the current master as MASK, and the
        // answer comes back as MANS in the master's instance.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleMASTER(): user not logged!",2);        
            return;
        }
        synchronized (dbThread){
            // sprawdz czy sesja istnieje
            if ( dbThread.getSessions().getMaster(SID)==-1) { 
                Log.err.println(CL+"."+UID+".handleMASTER(): SID="+SID+" does not exist!",2); 
                return; 
            }
            //sprawdz czy juz nie jestem teraz masterem
            int MID=dbThread.getSessions().getMaster(SID);
            // The requester must not already be master and must have an application in the
            // session.
            if ( MID==UID) {
                Log.err.println(CL+"."+UID+".handleMASTER(): already master of SID="+SID+"!",2); 
                return;
            }
            // sprawdz czy jestem czlonkiem sesji
            if ( !dbThread.getApplications().inSession(SID,UID) ) {
                Log.err.println(CL+"."+UID+".handleMASTER(): not in SID="+SID+"!",2); 
                return; 
            }
            //wyslij komunikat MASK do mastera
            comThread.getThread(MID).putMessage(new MaskMessage(SID,UID));
        }
    } 
        
    /**
     * Odbieranie wiadomosci MANS. 
     */    
    public void handleMANS(MansMessage m)
    {
        Log.out.println(CL+"."+UID+".handleMANS("+m+")",2);
        int answer=m.getAnswer();
        int SID=m.getSID();
        int UIDm=m.getUID(); // kandydat na mastera
        // Runs in the current master's instance; UIDm is the candidate who sent the MASTER
        // request.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleMANS(): user not logged!",2);        
            return;
        }
        synchronized (dbThread){
            // sprawdz czy sesja istnieje
            if ( dbThread.getSessions().getMaster(SID)==-1) { 
                Log.err.println(CL+"."+UID+".handleMANS(): SID="+SID+" does not exist!",2); 
                return; 
            }
            // jesli uid nie jest zalogowany lub nie jest w sesji return
            if ( !dbThread.getParticipants().isLoggedIn(UIDm) ) {
                Log.err.println(CL+"."+UID+".handleMANS(): UID="+UIDm+" not logged in!",2); 
                return;
            }
	    if ( dbThread.getApplications().inSession(SID,UIDm)==false) {
                Log.err.println(CL+"."+UID+".handleMANS(): UID="+UIDm+" not in SID="+SID,2);    
                return;
            }
            // sprawdz czy jestem masterem
            int MID=dbThread.getSessions().getMaster(SID);
            // Only the current master may answer, and the candidate must be a logged-in member who
            // is not already master.
            if (MID!=UID) { 
                Log.err.println(CL+"."+UID+".handleMANS(): message send by non-master !",2); 
        	return; 
            }
            // sprawdz czy uid nie jest masterem
            if ( MID==UIDm ) {
                Log.err.println(CL+"."+UID+".handleMANS(): UID="+UIDm+" already master of SID="+SID,2); 
                return;
            }
            // sprawdz czy uid jest zalogowany
            if ( !dbThread.getParticipants().isLoggedIn(UIDm) ) {
                Log.err.println(CL+"."+UID+".handleMANS(): UID="+UIDm+" not logged in!",2); 
                return;
            }
            // A refusal is forwarded to the candidate's thread; nothing in the session changes.
            if (answer==Const.NO){
                Log.out.println(CL+"."+UID+".handleMANS(): master does not agree for change of master",2);
                ThreadOut w=comThread.getThread(UIDm);
                if (w!=null){
                    w.putMessage(m);
                }else
                    Log.out.println(CL+"."+UID+".handleMANS(): UID="+UIDm+" not logged in!",2);          
                return;
            }
            // wymien admina sesji i wyslij SID MASTER
            dbThread.getSessions().changeMaster(SID,UIDm);
            String s1=dbThread.getUsers().getName(UIDm);
            int type=dbThread.getSessions().getType(SID);
            SupdMessage s2=new SupdMessage(Const.MASTERUPDATE,SID,type,UIDm,s1); // wszyscy
            sendToAll(s2);
        }
    } 

    /**
     * Odbieranie wiadomosci LOGIN. 
     */    
    public void handleLOGIN(LoginMessage m)
    {
        Log.out.println(CL+"."+UID+".handleLOGIN("+m+")",2);
        Date date_time=null;
        long time=System.currentTimeMillis();
        String login=m.getUsername();
        String passwd=m.getPasswd();
        String host=n.getHost(); 
        date_time = new Date(time); 
        // host_time is the host followed by the login time; it is stored as the participant's host
        // and appears in every LOGINUPDATE for this user.
        String host_time=host+" "+date_time.toString();
        String ip=n.getIP();
        // sprawdz czy juz nie jestem zalogowany ?
        if (logged_in) {
            Log.err.println(CL+"."+UID+".handleLOGIN(): user already logged!",2);
            return;
        }

        // sprawdz czy licencja nie wygasla !!!
        if ((LicenseManager.getInstance().getLicenseType()==4)&&(new GregorianCalendar().after(LicenseManager.getInstance().getExpirationDate())))
        {
            // Reached only for license type 4 when the current calendar time is after the
            // expiration date. The reply carries UID 0 and logged_in stays false, so the same
            // connection may send LOGIN again.
            Log.out.println(CL+"."+UID+".handleLOGIN(): license expired!",2);
            LogaccMessage l=new LogaccMessage(login,0,"LICENSE_EXPIRED");
            UID=0;
            out.putMessage(l);
            Log.out.printUSER_LOGIN(login,UID,"NONE",host,ip,"FAILED_LICENSE_EXPIRED",new Date());
            return;
        }
        // The limit, name and password checks and the addUser below happen under one lock, so two
        // logins cannot both pass the checks for the same name or last free place.
        synchronized (dbThread)
        {
            // sprawdz czy liczba uzytkownikow nie przekracza limitu licencji
            if (((LicenseManager.getInstance().getLicenseType()==2)||
                 (LicenseManager.getInstance().getLicenseType()==4)) &&
                (LicenseManager.getInstance().getAllowedUsers() <= dbThread.getUsers().getUsersNumber()))
            {
                // Applies to license types 2 and 4. Example: with 10 allowed users and 10 already
                // in Users, the next login is refused, because the comparison is less-or-equal.
                Log.out.println(CL+"."+UID+".handleLOGIN(): license limit exceeded!",2);
                LogaccMessage l=new LogaccMessage(login,0,"LIMIT_EXCEEDED");
                UID=0;
                out.putMessage(l);
                Log.out.printUSER_LOGIN(login,UID,"NONE",host,ip,"FAILED_LIMIT_EXCEEDED",new Date());
                return;
            }
            // A login name already present in Users is refused, so each name can be logged in only
            // once at a time.
            if ( dbThread.getUsers().getUID(login)!=-1) {
                Log.out.println(CL+"."+UID+".handleLOGIN(): user already logged!",2);
                LogaccMessage l=new LogaccMessage(login,0,"USER_PRESENT");        
                UID=0;
                out.putMessage(l);
                Log.out.printUSER_LOGIN(login,UID,"NONE",host,ip,"FAILED_PRESENT",new Date());
                return;
            }
            // The password is checked only when the user table says passwords are in use.
            if (dbThread.getUsers().passwdUsed() && !dbThread.getUsers().checkPasswd(login,passwd) ) {
                Log.out.println("ServerProtocol.handleLOGIN(): user "+login+" tried to log in with invalid password",2);
                LogaccMessage l=new LogaccMessage(login,0,"INVALID_PASSWORD");        
                UID=0;
                out.putMessage(l);
                Log.out.printUSER_LOGIN(login,UID,"NONE",host,ip,"FAILED_PASSWORD",new Date());
                return;
            }
            // The user is added with placeholder values, and the UID is then read back by login
            // name.
            dbThread.getUsers().addUser(login," "," ");
            UID=dbThread.getUsers().getUID(login);
            logged_in=true;
            // Registering out under UID lets other instances reach this client through
            // getThread(UID), and puts it in every later sendToAll.
            comThread.addThread(out,UID);
            // The acceptance reply carries the new UID and the user's privileges, in place of the
            // failure reason used above.
            LogaccMessage l=new LogaccMessage(login,UID,dbThread.getUsers().getPriv(UID)); 
            out.putMessage(l);
            Log.out.println(CL+"."+UID+".handleLOGIN(): user logged in with UID="+UID,2);
            Log.out.printUSER_LOGIN(login,UID,dbThread.getUsers().getStatus(login),host,ip,"OK",new Date());
            dbThread.getParticipants().addParticipant(UID,host_time,ip); //moze juz istniec w bazie?!
            // wyslij listy aktualnych:
            // particips-supd
            Applications applic=dbThread.getApplications();
            DbSessions sess=dbThread.getSessions();
            Vector particips=dbThread.getParticipants().getUsers();
            // updatuj mtestera o nowym userze   
            timeout.newUser(UID,this);
	    int num=particips.size();
            // Sends the newcomer one LOGINUPDATE for each other participant, skipping its own UID.
            // Each update is a '#'-joined string name#host#ip#status#fullname#email; a null
            // status, full name or e-mail becomes an empty field, so there are always six fields.
            for(int i=0;i<num;i++) {
                // nowemu uzytkownikowi wysylaj liste nazw/UID/host/IP/status/fullname/EMail pozostalych uzytkowniko
                int UIDp=((Integer)particips.elementAt(i)).intValue();
		// The name is looked up by the participant's UID and then used as the key for status, full
		// name and e-mail.
		String name=dbThread.getUsers().getName(((Integer)particips.elementAt(i)).intValue());
                String status=dbThread.getUsers().getStatus(name); if(status==null) status="";
                String fullname=dbThread.getUsers().getFullName(name); if(fullname==null) fullname="";
                String email=dbThread.getUsers().getEMail(name); if(email==null) email="";
                String s=(dbThread.getUsers().getName(UIDp))+"#"+dbThread.getParticipants().getHost(UIDp)+"#"+dbThread.getParticipants().getIP(UIDp)+"#"+status+"#"+fullname+"#"+email;
                if(UIDp!=UID){
                    SupdMessage s1=new SupdMessage(Const.LOGINUPDATE,0,0,UIDp,s);
                    out.putMessage(s1);
                }
            }
            String name=dbThread.getUsers().getName(UID); 
            String status=dbThread.getUsers().getStatus(name); if(status==null) status="";
            String fullname=dbThread.getUsers().getFullName(name); if(fullname==null) fullname="";
            String email=dbThread.getUsers().getEMail(name); if(email==null) email="";
            String s=(dbThread.getUsers().getName(UID))+"#"+dbThread.getParticipants().getHost(UID)+"#"+dbThread.getParticipants().getIP(UID)+"#"+status+"#"+fullname+"#"+email;
            SupdMessage sm=new SupdMessage(Const.LOGINUPDATE,0,0,UID,s);
            // This broadcast also reaches the new user's own thread, which was registered earlier
            // in this method.
            sendToAll(sm); // wszystkim wysylaj nowego z HOST status i IP
            // sesje-AT-SID-master   
            int num1=applic.getSize();
            for(int i=0;i<num1;i++) {
                if( applic.isEnabledIndex(i)==true ){
                    int SID=applic.getSID(i);
                    int UIDapp=applic.getUID(i);
                    int AT=sess.getType(SID);
                    String name1=dbThread.getUsers().getName(UIDapp);
                    SupdMessage s2=new SupdMessage(Const.ADDUPDATE,SID,AT,UIDapp,name1);
                    out.putMessage(s2);
                }
            }
            int num2=sess.getSize();
            for(int i=0;i<num2;i++) {
                int UIDmast=sess.getMasterUID(i);
                // Sessions whose master UID is 0 or that are not enabled are left out.
                if( UIDmast!=0 && sess.isEnabledIndex(i)==true ) {
                    int SID=sess.getSID(i);
                    int AT=sess.getAT(i);
                    String name1=dbThread.getUsers().getName(UIDmast);
                    SupdMessage s2=new SupdMessage(Const.MASTERUPDATE,SID,AT,UIDmast,name1);
                    out.putMessage(s2);
                }
            }    
        }
        // The participant listing runs after the lock is released.
        dbThread.getParticipants().list();
    }

    /**
     * Zakonczenie zrywa polaczenie. 
     */
    protected void handleLOGOUT(LogoutMessage m)
    {
        Log.out.println(CL+"."+UID+".handleLOGOUT("+m+")",2);
        int my_uid=m.getUID();
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleLOGOUT(): user not logged!",2);        
            return;
        }
        // A UID mismatch in the message is only logged; the logout still removes this connection's
        // own UID.
        if(my_uid!=UID) {
            Log.err.println("ServerProtocol.handleLOGOUT(): wrong UID!",2);
        }
        // Const.OK selects the regular-logout entry in the log that logout writes.
        synchronized (dbThread) { logout(Const.OK); } // regular logout
        dbThread.getParticipants().list();
    }

    /**
     * Komunikat PING.
     */     
    public void handlePING(PingMessage m)
    {
        // ustaw liczniki timeoutow
        timeout.userResponded(UID);
        // PING is not gated on logged_in, so a PING before login reports UID 0 to the timeout
        // tracker.
        return;
    }
    
    /**
     * Komunikat GROUPEVENT.
     */  
    public void handleGROUP_EVENT(GroupEventMessage m1)
    {
        // The sender gives an explicit list of recipient UIDs; the data bytes go unchanged to each
        // of them as an EventMessage.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleGROUP_EVENT(): user not logged!",2);        
            return;
        }
        byte data[]=m1.getData();
        int aidFrom=m1.getAID();
        int uids[]=m1.getUserList();
        
        int aid,sid;
        // iteracja po liscie uid
        if(aidFrom==-7) {
            // For AID -7 each recipient gets the event with -7 as its AID; a recipient without a
            // registered thread is skipped.
            for ( int i=0;i<uids.length;i++) {
                int uid=uids[i];
                ThreadOut w=comThread.getThread(uid);
                EventMessage ms=new EventMessage(aidFrom,data);
                if ( w!=null) w.putMessage(ms);
            }
        } else {
            // Otherwise the sender's session is found from aidFrom, and each recipient's event is
            // tagged with that user's own AID in the same session; these reads run without the
            // dbThread lock.
            sid=dbThread.getApplications().getSession(aidFrom);
            for ( int i=0;i<uids.length;i++) {
                int uid=uids[i];
                aid=dbThread.getApplications().getAID(sid,uid);
                ThreadOut w=comThread.getThread(uid);
                EventMessage ms=new EventMessage(aid,data);
                if ( w!=null) w.putMessage(ms);
            }
        }
    }
     
    /**
     * Komunikat RESET.
     */  
    public void handleRESET(ResetMessage m)
    {
        int SID=m.getSID();
        // Used to drop an application that was created but never started.
        if (!logged_in){
            Log.err.println(CL+"."+UID+".handleRESET(): user not logged!",2);        
            return;
        }
        Log.out.println(CL+": handleRESET message received with SID "+ SID,2);
        synchronized (dbThread) {
            // sprawdz czy  uid jest zwiazany z sesja
        	if ( dbThread.getApplications().inSession(SID,UID) == false) {
        		Log.err.println(CL+"."+UID+".handleRESET(): user did not launch application",2);
        		return;
        	}
        	// An application that is already enabled is refused; only a still-disabled one is
        	// removed, through finish.
        	int AID=dbThread.getApplications().getAID(SID,UID);
        	if (dbThread.getApplications().isEnabled(AID)==true) {
        		Log.err.println(CL+"."+UID+".handleRESET(): application "+AID+" already enabled",2);
        		return;
        	}
        	finish(AID);
        }
    }
    
    /**
     * Komunikat APPSET.
     */  
    public void handleAPPSET(AppSetMessage m)
    {
    	int uid=m.getUID();
        Vector jvb=m.getSet();
        if(!logged_in){
            Log.err.println(CL+"."+UID+".handleAPPSET(): user not logged!",2);
            return;
        }
        // The UID in the message must match this connection's UID.
        if(uid!=UID) {
            Log.err.println(CL+"."+UID+".handleAPPSET(): receivedUID!=UID",2);
            return;
        }
        Log.out.println(CL+": handleAPPSET message received with UID "+UID,2);
    	synchronized(dbThread){
            // All existing sets are read before this user's set is added below.
            Hashtable h=dbThread.getApplicationSets().getAllSets();
            // wyslij wraz z komunikatem potwierdzenia informacje o bierzacych ustawieniach aplikacji
    	    sendControl(m);
            out.putMessage(new AppSetUpdateMessage(h));
            // dodaj zestaw wartosci dla aplikacji
            dbThread.getApplicationSets().addSet(new Integer(UID),jvb);
    	}    	
    }

    /** 
     * Zakonczenie aplikacji AID; w razie potrzeby zamyka cala sesje.
     */
    public void finish(int AID)
    {
        // Expects the caller to hold the dbThread lock. The session, owner, master and both
        // enabled flags are read before removeApplication, because removal can change what they
        // return.
        int SID=dbThread.getApplications().getSession(AID);
        int UIDapp=dbThread.getApplications().getUser(AID);
        int MID=dbThread.getSessions().getMaster(SID);
        boolean was_enabled=dbThread.getSessions().isEnabled(SID);
	boolean app_enabled=dbThread.getApplications().isEnabled(AID);
	// removeApplication returns should_kill; the whole session is torn down when it is true or
	// when the finishing user is the session's master.
	boolean should_kill=dbThread.getApplications().removeApplication(AID);
        // The master is read again after the removal, and that value drives the branch and the log
        // entries.
        MID=dbThread.getSessions().getMaster(SID);
        int AT=dbThread.getSessions().getType(SID);
        SupdMessage s;
        // Example: a member who is not master finishes an enabled application with should_kill
        // false; only that application goes, its leave is logged and REMOVEUPDATE with its UID is
        // broadcast. A disabled one is dropped without any message.
        if( should_kill==false && MID!=UIDapp ) {
            Log.out.println(CL+".finish(): Application "+AID+" deleted",2);
            if(app_enabled==true) {
                Log.out.printSESSION_LEAVE(dbThread.getUsers().getName(UID),UID,dbThread.getUsers().getName(MID),MID,AT,SID,AID,"NI","OK",new Date());
                // usun aplikacje z tablicy tablic
                comThread.getSessionTable().removeApplication(AID);
                // wyslij do wszystkich wiadomosc DISJOIN
                s=new SupdMessage(Const.REMOVEUPDATE,SID,AT,UID,""); // wszyscy
                sendToAll(s);
            }
        } else { 
            // When the master leaves and should_kill is false, a leave is logged for every
            // still-enabled application in the session before they are all removed.
            if(!should_kill) {
                Enumeration apps=dbThread.getApplications().getApplicationsFromSession(SID);
                while(apps.hasMoreElements()) { // zaloguj opuszczenie sesji przez wszystkie aktywne aplikacje
                    int AID_iter=((Integer)(apps.nextElement())).intValue();
                    if(dbThread.getApplications().isEnabled(AID_iter)){
                        int UIDapp_iter=dbThread.getApplications().getUser(AID_iter);
                        Log.out.printSESSION_LEAVE(dbThread.getUsers().getName(UIDapp_iter),UIDapp_iter,dbThread.getUsers().getName(MID),MID,AT,SID,AID_iter,"NI","OK",new Date());
                    }
                }
            }
	    // Only the next statement depends on app_enabled; the "Session closed" line after it is
	    // logged in every case.
	    if (app_enabled==true) 
            Log.out.printSESSION_LEAVE(dbThread.getUsers().getName(UID),UID,dbThread.getUsers().getName(MID),MID,AT,SID,AID,"NI","OK",new Date());
                Log.out.println(CL+".finish(): Session "+SID+" closed",2);
            // wywal aplikacje
            dbThread.getApplications().removeFromSession(SID);
            // usun sesje
            dbThread.getSessions().removeSession(SID);
            comThread.getSessionTable().removeSession(SID);
            // The REMOVEUPDATE with UID 0 marks the whole session as gone; it is sent and logged
            // only if the session had been enabled, so a session that never started ends without a
            // broadcast.
            if (was_enabled==true) {           
                // wyslij do wszystkich wiadomosc DISBAND
                s=new SupdMessage(Const.REMOVEUPDATE,SID,AT,0,""); // wszyscy
                Log.out.printSESSION_TERM(dbThread.getUsers().getName(UID),UID,AT,SID,"OK",new Date());
                sendToAll(s);
            }
        }
    }

    /**
     * Operacje wykonywane po sforsowaniu logout lub timeoutowaniu.
     */
    public void logout(int reason)
    {
        // The list of this user's AIDs is taken before anything is removed.
        Vector j=dbThread.getApplications().getApplications(UID);
        // usun go z tablicy watkow
        comThread.removeThread(UID);
        int j_size=j.size();
        for(int i=0;i<j_size;i++) {
        	int TID=((Integer)(j.elementAt(i))).intValue();
            // Each application is finished in turn, which can close sessions this user was master
            // of.
            finish(TID);
        }
        //timeout test
        timeout.userRemoved(UID);
        dbThread.getParticipants().deleteParticipant(UID);
        // Clearing logged_in sends later messages on this connection back to the not-logged gate.
        logged_in=false;
        // Names are read before removeUser at the end, so the broadcast and the log entries still
        // find this user.
        String us=dbThread.getUsers().getName(UID);
	dbThread.getApplicationSets().removeSet(new Integer(UID));                
        SupdMessage s=new SupdMessage(Const.LOGOUTUPDATE,0,0,UID,us); // wszyscy
        sendToAll(s);
        // powod wylogowania - do logow
        switch (reason) 
        { 
            case Const.OK:
		Log.out.printUSER_LOGOUT(dbThread.getUsers().getName(UID),UID,"OK",new Date());    
                break;
            case Const.CONNBROKEN:   
        	Log.out.printUSER_LOGOUT(dbThread.getUsers().getName(UID),UID,"CONNECTION_BROKEN",new Date());
        	break;
            case Const.TIMEOUT:
		Log.out.printUSER_LOGOUT(dbThread.getUsers().getName(UID),UID,"TIMEOUT",new Date());
                break;
            default:
		break;
        } 
        // wywal go z Users
        dbThread.getUsers().removeUser(UID);
    }

    /**
     * Puts the same message object on every registered thread, the sender's own thread included.
     */
    private void sendToAll(Message m)
    {
        Enumeration threads=comThread.getAllThreads();
        while(threads.hasMoreElements()){
            ThreadOut	ot=(ThreadOut)threads.nextElement();
            ot.putMessage(m);
        }
    }
    
    /**
     * Like sendToAll, but skips this connection's own out, compared by reference.
     */
    private void sendControl(Message m)
    {
        Enumeration threads=comThread.getAllThreads();
        while(threads.hasMoreElements()){
            ThreadOut ot=(ThreadOut)threads.nextElement();
            if(ot!=out) { // broadcast excluding sender
                Log.out.println("ServerProtocol.sendControl(): sending update",2);
                ot.putMessage(m);
            }
        }
    }
    	
    /**
     * Does nothing.
     */
    public void stop()
    {
    }

    /**
     * Both counters are static, so every protocol instance shares them; they start at 1, which
     * keeps 0 free as the new-session marker used in handleJOIN.
     */
    private static int AIDno=1;            
    private static int SIDno=1;
    /**
     * Synchronized on the class, so two instances never get the same number: the first call
     * returns 1, the next 2, and so on.
     */
    private static synchronized int assignAID(){
        int i=AIDno;
        AIDno++;
        return i;
    }
    private static synchronized int assignSID(){
        int i=SIDno;
        SIDno++;
        return i;
    }

}
