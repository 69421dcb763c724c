package mellatix.tango.structures;

/**
 * The registry of connected users that the server hands to every ThreadIn.
 */
public class UserRegistry {
}
