package mellatix.tango.meta;

/**
 * The owner of a TangoMetaAgent: the program that registers at a meta server.
 */
public interface TangoMetaClient {
}
