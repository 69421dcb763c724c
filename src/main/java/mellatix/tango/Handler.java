package mellatix.tango;

/** Handles the items a QueueHandler takes off its queue. */
public interface Handler {
    void handle(Object item);
}
