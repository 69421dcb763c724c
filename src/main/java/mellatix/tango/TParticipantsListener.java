package mellatix.tango;

/** Listener for participants joining and leaving the session. */
public interface TParticipantsListener {
  public void participantJoined(String userName);
  public void participantLeft(String userName);
}
