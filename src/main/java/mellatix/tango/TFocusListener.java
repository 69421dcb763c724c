package mellatix.tango;

/** 
 * Interface for TAgent listeners for getting/losing the focus. 
 */
public interface TFocusListener {

    /**
     * Notifies that the focus is assigned to or taken away from the 
     * participant with whom this interface is registered, depending on 
     * <code>focus</code> is true or false. 
     */
  public void focusAssigned(boolean focus);

}
