package mellatix.tango;

/** Listener for changes of the session's master. */
public interface TMasterListener {
  public void masterChanged(boolean isMaster, String masterName);
}
