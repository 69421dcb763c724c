package mellatix.tango;

/** Listener for data arriving on a channel of a TAgent. */
public interface TDataListener {
  public void receive(byte[] data);
}
