package mellatix.tango;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import mellatix.tango.consts.Const;
import mellatix.tango.extras.BvListener;
import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppAnswerEventMessage;
import mellatix.tango.messages.CAppRequestEventMessage;

/**
 * Links a TLAgent to the registered listeners. Application data and system answers go to separate
 * queue threads, and state getters block on SyncQuery objects until the answer arrives.
 */
public class TAgent implements TLListener {

  /**
   * Channel id for messages not assigned to a particular channel
   * (i.e., sent onto the "global" channel).
   */
  public static final int NONCHANNEL_CHANNELID = -128;

//class name
private static final String CL = "TAgent";

  private TLAgent lAgent; 
  protected Hashtable channels = new Hashtable();

  protected Vector contList = new Vector();
  protected Vector mastList = new Vector();
  protected Vector partList = new Vector();
  protected Vector bvList   = new Vector();
  protected Vector crossList= new Vector();
  protected Boolean isMaster;
  protected String masterName;
  protected String userName;
  private Vector participants;
  /**
  map of the remote partiicpants
  names are keys, uids are values
  */
  protected Hashtable partipuids;
  private Vector localapps;
  private java.util.Hashtable roles;
  private Rectangle geometry;
  private Boolean a_isMaster;
  private Vector a_participants;
  private String appversion = "";

  // Two threads handle the incoming messages: priMsgQueue for application data,
  // sysMsgQueue for "system" messages only 

  private QueueHandler priMsgQueue,  sysMsgQueue;

  // Q u e r y   o b j e c t s 
  // let other threads wait for query results sent by TangoServer

  private SyncQuery sq_isMaster = new SyncQuery( this, (byte)1),
                    sq_mastername = new SyncQuery( this, (byte)3),
                    sq_username = new SyncQuery( this, (byte)2),
                    sq_partids = new SyncQuery( this, (byte)5),
                    sq_partipuids  = new SyncQuery( this, (byte)125),
                    sq_locapps = new SyncQuery( this, (byte)7),
                    sq_roles   = new SyncQuery( this, (byte)14), // Roles!
                    sq_geometry= new SyncQuery( this, (byte)15);


  public int getId()
  {
    if(lAgent!=null)return lAgent.getApplicationId();
    else return -1;
  }
  
  public TAgent()
  {
  }

  public void setTLAgent( TLAgent lAgent)
  {
    // Both queues exist before this agent is registered as the TLListener, so receive() never
    // finds a null queue.
    String qname = "TAgent["+lAgent.getSessionId()+"].sysMsgQueue";
    sysMsgQueue  = new QueueHandler( qname, new SysMsgHandler( this));
    new Thread( sysMsgQueue, qname).start();
    qname = "TAgent["+lAgent.getSessionId()+"].priMsgQueue";
    priMsgQueue  = new QueueHandler( qname, new PriMsgHandler( this));
    Thread t     = new Thread( priMsgQueue, qname);
    // The data thread runs one priority step below the system thread, but never below 1.
    t.setPriority(Math.max(t.getPriority()-1,1));
    t.start();
    this.lAgent = lAgent;
    this. lAgent.setTLListener( this );
  }
  
  public TAgent( TLAgent lAgent)
  {
    this();
    setTLAgent(lAgent);
  }

  public void exit()
  {
    lAgent.exit();
    sq_isMaster.quit();
    sq_mastername.quit();
    sq_username.quit();
    sq_partids.quit();
    sq_partipuids.quit();
    sq_locapps.quit();
    sq_roles.quit();
    sq_geometry.quit();
    priMsgQueue.stop();
    sysMsgQueue.stop();
  }

  //
  // C o n s t r u c t i o n 
  //

  /** Adds listener for data arriving in a specific channel. */
  public void addTDataListener( int channelid, TDataListener tl)
  {
    Integer  key=new Integer(channelid);
    Vector list=(Vector)channels.get(key);
    if (list==null) {
      list=new Vector();
      channels.put( key, list);
    }
    // Removing and then adding keeps one registration per listener and moves it to the end of the
    // list.
    list.removeElement(tl);              // remove if already added
    list.addElement(tl);
  }

  /** Adds listener for data arriving in a default, non-specific channel. */
  public void addTDataListener( TDataListener tl)
  {
    addTDataListener( this.NONCHANNEL_CHANNELID, tl);
  }

  /**
   * The listener is removed from every channel it was added to.
   */
  public void removeTDataListener( TDataListener tl)
  {
    Enumeration en = channels.elements();
    while (en.hasMoreElements())
      ((Vector)en.nextElement()).removeElement(tl);
  }

  public void addTControlListener( TControlListener cl)
  {
    contList.removeElement(cl);           // remove if already added
    contList.addElement(cl);
  }

  public void removeTControlListener( TControlListener cl)
  {
    contList.removeElement(cl);
  }

  public void addTMasterListener( TMasterListener ml)
  {
    mastList.removeElement(ml);           // remove if already added
    mastList.addElement(ml);
  }

  public void removeTMasterListener( TMasterListener ml)
  {
    mastList.removeElement(ml);
  }

  public void addTParticipantsListener( TParticipantsListener pl)
  {
    partList.removeElement(pl);           // remove if already added
    partList.addElement(pl);
  }

  public void removeTParticipantsListener( TParticipantsListener pl)
  {
    partList.removeElement(pl);
  }

  public void addTCrossDataListener( TCrossDataListener cl)
  {
    crossList.removeElement(cl);           // remove if already added
    crossList.addElement(cl);
  }

  public void removeTCrossDataListener( TCrossDataListener cl)
  {
    crossList.removeElement(cl);
  }

  public void addBvListener( BvListener bvl)
  {
    bvList.removeElement(bvl);           // remove if already added
    bvList.addElement(bvl);
  }

  public void removeBvListener( BvListener bvl)
  {
    bvList.removeElement(bvl);
  }

  //
  // R e c e p t i o n   o f   m e s s a g e s 
  //

  public final void receive( AppEventMessage aem)
  {
    int  mt  = aem.getType(); // message type
    CAppAnswerEventMessage caaem = null;
    // application messages like mouse position etc.
    if (mt == Const.DATA)
      priMsgQueue.add( aem);
    // control messages are processed synchronously first, then queued
    else if (mt == Const.CONTROL)
      try
      {
        caaem=(CAppAnswerEventMessage)aem;
        // State is updated and waiting queries are woken on the receiving thread. Only then does
        // the queued async pass compare the new values with the a_ copies.
        handleSysMsgSync( caaem);
        sysMsgQueue.add( caaem); // processing in sysMsgQueue
      }
      catch( ClassCastException ce)
      {
        System.err.println( CL+".receive("+aem+"): "+ce);
      }
    else
      System.err.println( CL+".receive("+aem+"): no such type: "+mt);
  }

  // from PriMsgHandler
  final void handlePriMsg( AppEventMessage aem)
  {
    // first byte is the channel id
    byte[] adata = aem.getData();
    // The channel id travels as a signed byte, so ids must be in -128..127. NONCHANNEL_CHANNELID
    // (-128) is sent as 0x80 and read back as -128, which matches its key. An id of 200 would
    // arrive as -56 and reach no listener. The data needs at least this one byte.
    byte  chid  = adata[0];
    int length= adata.length-1;
    byte[] data  = new byte[length];
    System.arraycopy( adata, 1, data, 0, length);

    // deliver to the listeners
    Vector list = (Vector)channels.get( new Integer(chid));
    if (list != null)
      for (int i=0; i<list.size(); i++)
        ((TDataListener)list.elementAt(i)).receive(data);
  }

  // from receive(): SYNCHRONIZED
  private final synchronized void handleSysMsgSync( CAppAnswerEventMessage caaem)
  {
    // Each answer type equals the byte given to the SyncQuery that waits for it: 1, 2, 3, 5, 125,
    // 7, 15 and 14. Other types change nothing here.
    switch (caaem.getAnswerType())
    {
      case 1:   //process of master-table
        // Cleared so that the next getMasterName() asks again after a master change.
        masterName = null;
        // The previous value is kept for handleSysMsgAsync to compare.
        a_isMaster= isMaster;
        isMaster   = new Boolean(caaem.isMaster());
        sq_isMaster.response( caaem);
        break;
      case 2:   //process of username
        userName   = caaem.getUsername();
        sq_username.response( caaem);
        break;
      case 3: //process of mastername-table
        masterName = caaem.getMastername();
        sq_mastername.response( caaem);
        break;
      case 5: //process of participants-table
        // Cleared so that getUID() fetches a fresh uid table for the new participant list.
        partipuids = null;
        a_participants= participants;
        participants  = caaem.getParticipants();
        sq_partids.response( caaem);
        break;
      case 125: //process of participants-table
        partipuids = caaem.getPartipuids();
        sq_partipuids.response( caaem);
        break;
      case 7: //process of saved applications
        localapps  = caaem.getLocalApps();
        sq_locapps.response( caaem);
        break;
      case 15: //process of geometry-table
        geometry   = caaem.getGeometry();
        sq_geometry.response( caaem);
        break;
      case 14:
        roles      = caaem.getRoles();
        sq_roles.response( caaem);
        break;
    }
  }

  // from SysMsgHandler
  final void handleSysMsgAsync( CAppAnswerEventMessage caaem)
  {
    switch (caaem.getAnswerType())
    {
      // here: asyncReceive(): there was sync-receive that done the rest
      case 1:   
        // The first answer only sets the baseline; no event is sent.
        if( a_isMaster==null)
          { a_isMaster= isMaster; break; } // remember it first
        if( a_isMaster.equals( isMaster))
            break;                         // don't broadcast no changes

        // broadcasts this master change
        boolean master = isMaster();
        String mname = getMasterName();

        // both listeners interfaces are offering mastership information

        // ...in TMasterListeners
        for (int i=0; i<mastList.size(); i++)
          ((TMasterListener)mastList.elementAt(i)).masterChanged(master, mname);

        // ...in control-messages
        for (int i=0; i<contList.size(); i++)
          ((TControlListener)contList.elementAt(i)).masterChanged(master, mname);
        a_isMaster = isMaster;             // remember this master
        break;

      case 5:
        if( a_participants==null)
          { a_participants= participants; break; }        // remember it

        // Who left and who joined?

        // havent we someone earlier?
        for (int i=0; i<a_participants.size(); i++)
        {
          String  parti = (String) a_participants.elementAt(i);
          if (!participants.contains(parti))
          {
            for (int k=0; k<partList.size(); k++)
              ((TParticipantsListener)partList.elementAt(k)).participantLeft(parti);
            for (int k=0; k<contList.size(); k++)
              ((TControlListener)contList.elementAt(k)).participantLeft(parti);
          }
        }

        // have we someone new?
        for (int i=0; i<participants.size(); i++)
        {
          String  parti = (String) participants.elementAt(i);
          if (!a_participants.contains(parti))
          {
            for (int k=0; k<partList.size(); k++)
              ((TParticipantsListener)partList.elementAt(k)).participantJoined(parti);
            for (int k=0; k<contList.size(); k++)
              ((TControlListener)contList.elementAt(k)).participantJoined(parti);
          }
        }
        a_participants= participants;        // remember it
        break;

      //
      // Cross-Messages
      //

      case 8:
        String ap = caaem.getSender();
        byte[] cmdata = caaem.getDatapass();
        for (int i=0; i<crossList.size(); i++)
          ((TCrossDataListener)crossList.elementAt(i)).crossReceive(ap,cmdata);
        break;

      case 16:
        // appversion is "" until setAppVersion(). The reply is [16, length, bytes],
        // e.g. "1.0" gives {16,3,'1','.','0'}.
        byte[]b_appversion = appversion.getBytes();
        byte[] data_answer = new byte[2+b_appversion.length];
        data_answer[0]=16; // visible for response
        data_answer[1]=(byte)b_appversion.length;
        System.arraycopy(b_appversion,0,data_answer,2,b_appversion.length);
        send(new CAppRequestEventMessage(data_answer));
        break;

      //
      // BroadView
      //

      case 60:
        byte[] JoinAnswer = caaem.getAnswerData();
        ByteArrayInputStream bis_je = new ByteArrayInputStream(JoinAnswer);
        DataInputStream      bis_jd = new DataInputStream(bis_je);
        try
        {
          // A JOIN answer starts with a type byte; NEW and QUIT answers start directly with the
          // id. After that comes int id, int role and a length-prefixed string.
          bis_jd.readByte(); // we have read "type" earlier
          int    id     = bis_jd.readInt(),
                 role   = bis_jd.readInt();
          String image  = getStringForBv(bis_jd);

          for (int i=0; i<bvList.size(); i++)
            ((BvListener)bvList.elementAt(i)).connected( image, role, id);
        }
        catch( IOException ie)
        {
          System.err.println( CL+".handleSysMsgSync("+caaem+")"
                                  +": error processing JOIN message!: "+ie);
          ie.printStackTrace();
        }
        break;

      case 62:
        for (int i=0; i<bvList.size(); i++)
          ((BvListener)bvList.elementAt(i)).disconnected();
        break;

      case 61:
        byte[] NewAnswer = caaem.getAnswerData();

        ByteArrayInputStream bis = new ByteArrayInputStream(NewAnswer);
        DataInputStream      ba = new DataInputStream(bis);
        try
        {
          int    id      = ba.readInt(),
                 role    = ba.readInt();
          String image   = getStringForBv(ba);
          for (int i=0; i<bvList.size(); i++)
            ((BvListener)bvList.elementAt(i)).participantJoined( image, role, id);
        }
        catch (IOException ie) {
          System.err.println( CL+".handleSysMsgSync("+caaem+")"
                                  +": error processing NEW message!: "+ie);
          ie.printStackTrace();
        }
        break;

      case 63:
        byte[] QuitAnswer = caaem.getAnswerData();
        ByteArrayInputStream bis_qe = new ByteArrayInputStream(QuitAnswer);
        DataInputStream      bis_qd = new DataInputStream(bis_qe);
        try
        {
          int    id    = bis_qd.readInt(),
                 role  = bis_qd.readInt();
          String image = getStringForBv(bis_qd);

          for (int i=0; i<bvList.size(); i++)
            ((BvListener)bvList.elementAt(i)).participantLeft( image, role, id);
        }
        catch (IOException ie) {
          System.err.println( CL+".handleSysMsgSync("+caaem+")"
                                  +": error processing DELETE message!: "+ie);
          ie.printStackTrace();
        }
        break;
    } // switch
  }

  /**
   * Reads one signed length byte and then that many bytes. A length over 127 reads as negative and
   * the array allocation throws.
   */
  private String getStringForBv( DataInputStream dis) throws IOException
  {
    byte[]
                charstream = new byte[(int)dis.readByte()];

    dis.readFully( charstream);
    return new String( charstream);
  }

    //
    // S e n d i n g
    //

  void send( AppEventMessage aem)
  {
    lAgent.send( aem);
  }

  public void setAppVersion(String appvers)
  {
    appversion = (appvers!=null)?(appvers):("");
  }

  /** Sends data to specified channel. */
  public void send( int channelid, byte[] data)
  {
    // Frame layout: send(5, {a,b}) gives {5,a,b}.
    int      length = data.length;
    byte[] data0  = new byte[1+length];
    data0[0]      = (byte)channelid;
    System.arraycopy( data, 0, data0, 1, length);
    lAgent.send( new AppEventMessage(Const.DATA, data0));
  }

  /** Sends data to specified channel of named participants. */
  public void selectiveSend( int channelid, String[] receivers, byte[] data)
  {
    int len = receivers.length;
    int[] rcv = new int[len];
    // An unknown name throws NoSuchElementException before anything is sent.
    for (int i=0; i<len; i++)
      rcv[i] = getUID( receivers[i]).intValue();

    int      length = data.length;
    byte[] ndata  = new byte[1+length];
    ndata[0]      = (byte)channelid;
    System.arraycopy( data, 0, ndata, 1, length);
    lAgent.send( rcv, new AppEventMessage(Const.DATA, ndata));
  }

  /** Sends data to the default channel. */
  public void send( byte[] data) {
    send( this.NONCHANNEL_CHANNELID, data);
  }

  /** Sends data to the specified loc participants. */
  public void selectiveSend( String[] receivers, byte[] data) {
    selectiveSend( this.NONCHANNEL_CHANNELID, receivers, data);
  }

  protected Integer getUID( String parti) throws NoSuchElementException
  {
    // Blocks on a query when no uid table is cached.
    if( partipuids==null) sq_partipuids.query();
    Integer rcvr = (Integer)partipuids.get( parti);
    if( rcvr==null) throw new NoSuchElementException(parti);
    return rcvr;
  }

  public void crossSend( String user, byte[] data)
  {
    // The layout is [8, len, user bytes, data]. len counts chars but getBytes() is copied, so user
    // must use one byte per char and be at most 127 long.
    int      len  = user.length();
    int      dlen = data.length;
    byte[]   cd_data = new byte[2+len+dlen];
    cd_data[0]  = 8;
    cd_data[1] = (byte)len;
    System.arraycopy( user.getBytes(), 0, cd_data, 2, len);
    System.arraycopy( data, 0, cd_data, 2+len, dlen);
    lAgent.send(new CAppRequestEventMessage(cd_data));
  }

  //
  // R e a d i n g   o f   s t a t e
  //

  public String[] getJoinedSessionsNames()
  {
    // This always queries, unlike the cached getters below.
    sq_locapps.query();
    return vectorToStringArray(localapps);
  }

  public String getUserName()
  {
    if( userName==null) sq_username.query();
    return userName;
  }

  protected Vector getParticipants()
  {
    if( participants==null) sq_partids.query();
    return participants;
  }
  
  public String[] getParticipantNames() { return getParticipantsNames();}
  public String[] getParticipantsNames(){ return vectorToStringArray( getParticipants());}

  protected java.util.Hashtable getRoles()
  {
    if(roles==null) sq_roles.query();
    return roles;
  }

  public String getUserRole(String partip)
  {
    if(roles==null) sq_roles.query();
    // Roles are keyed by participant uid, not by name.
    return (String)roles.get(getUID(partip));
  }

  public String getMasterName()
  {
    if( masterName==null) sq_mastername.query();
    return masterName;
  }

  public boolean isMaster()
  {
    if( isMaster==null) sq_isMaster.query();
    return isMaster.booleanValue();
  }

  /**
   * Returns geometry of application window in terms of topleft corner
   * and size. This object is independent of local and remote users.
   */
  public Rectangle getGeometry()
  {
    if( geometry==null) sq_geometry.query();
    // A copy is returned so callers cannot change the cached rectangle.
    return new Rectangle(geometry);
  }

  public boolean isAudioAvailable()
  {
    return (mellatix.tango.consts.Const.inBrowser())
         ? (mellatix.tango.structures.LocalBase.isAudioAvailable())
         : (true); // audio is always available as application
  }


  //
  // U t i l i t i e s
  //

  private static String[] hashtableToStringArray( Hashtable h)
  {
    // The order follows Hashtable enumeration, which is unspecified.
    String[] sa = new String[h.size()];
    Enumeration e = h.keys();
    int i=0;
    while (e.hasMoreElements())
    {
      Object key = e.nextElement();
      Object val = h.get(key);
      System.out.println("("+key+","+val+")");
      sa[i++] = new String("("+key+","+val+")");
    }
    return sa;
  }

  private static String[] vectorToStringArray( Vector v)
  {
    if (v==null) return null;
    int len = v.size();
    String[] sa = new String[len];
    for (int i=0; i<len; i++)
      sa[i] = v.elementAt(i).toString();
    return sa;
  }

  private static String arrayToString( Object[] arr,
                                       String begs, String seps, String ends)
  {
    // A null array yields only begs and ends.
    int len = (arr!=null) ? arr.length : 6;
    StringBuffer sb = new StringBuffer (len * 10);
    if (begs != null) sb.append(begs);
    if (arr!=null)
      for (int i=0; i<len; i++)
      {
        sb.append(arr[i].toString());
        if (i<len-1) sb.append(seps);
      }
    if (ends != null) sb.append(ends);
    return sb.toString();
  }
  
  private static String arrayToString( Object[] arr)
  {
    return arrayToString(arr, "{", ",", "}");
  }

  private static String vectorToString(Vector v)
  {
    return arrayToString(vectorToStringArray(v));
  }
  
  private static String hashtableToString(Hashtable v)
  {
    return arrayToString(hashtableToStringArray(v));
  }
 

  public String toString()
  {
    // May block on the user-name and master queries.
    return "TAgent[sid="+lAgent.getSessionId()+",userName="+getUserName()+",isMaster="+isMaster()+"]";
  }
  
  public static String getVersion() { return "2.0.3.3"; }

  public static String getVersionDescription()
  {
    return new String("TANGO Interactive 2.0\n"+
                      "plugin version "+TAgent.getVersion()+", build 11/04/99 (roles)");
  }

  public static void main( String[] args)
  {
    System.out.println( TAgent.getVersionDescription());
  }
}
