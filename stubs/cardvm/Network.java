package cardvm;

/**
 * Stand-in for the card VM's native layer: network and connections.
 * TODO(skeleton): filled by its area owner.
 */
public final class Network {

    private Network() {
    }

    public static int removeConnection(Object connectionObj) {
        throw new UnsupportedOperationException("TODO removeConnection");
    }

    public static Object getConnection(int connectionId) {
        throw new UnsupportedOperationException("TODO getConnection");
    }

}
