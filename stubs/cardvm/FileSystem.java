package cardvm;

/**
 * Stand-in for the card VM's native layer: file system.
 * TODO(skeleton): filled by its area owner.
 */
public final class FileSystem {

    private FileSystem() {
    }
}
