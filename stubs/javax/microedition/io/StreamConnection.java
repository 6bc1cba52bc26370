package javax.microedition.io;

/**
 * Stand-in for the platform's stream connection interface: a connection that is read from and
 * written to.
 */
public interface StreamConnection extends InputConnection, OutputConnection {
}
