package mellatix.tango.extras;

/** Listener for the BroadView answers a TAgent gets. */
public interface BvListener {
  public void connected(String image, int role, int id);
  public void disconnected();
  public void participantJoined(String image, int role, int id);
  public void participantLeft(String image, int role, int id);
}
