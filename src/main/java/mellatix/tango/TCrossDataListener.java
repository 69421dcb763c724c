package mellatix.tango;

/** Listener for data another participant's application sent to this one by name. */
public interface TCrossDataListener {
  public void crossReceive(String sender, byte[] data);
}
