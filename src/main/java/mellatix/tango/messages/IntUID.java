package mellatix.tango.messages;

/**
 * A UID that Net.receiveUID fills in.
 */
public class IntUID {
  private int UID;

  public IntUID(int UID_) {UID = UID_;}

  public int getUID() {return UID;}
  public void setUID(int UID_) {UID = UID_;}
}
