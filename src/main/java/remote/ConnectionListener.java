package remote;

/**
 * Told when a service client connects.
 */
public interface ConnectionListener {
}
