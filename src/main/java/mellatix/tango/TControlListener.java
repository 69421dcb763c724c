package mellatix.tango;

/** Listener for master changes and participants joining and leaving. */
public interface TControlListener {
  public void masterChanged(boolean isMaster, String masterName);
  public void participantJoined(String userName);
  public void participantLeft(String userName);
}
