package mellatix.tango;

/** Failure of the Tango application interface (registration, connection). */
public class TangoException extends Exception {

  public TangoException(String message) {
    super(message);
  }
}
