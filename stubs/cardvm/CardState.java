package cardvm;

/**
 * Stand-in for the card VM's native layer: card state, options and console.
 * TODO(skeleton): filled by its area owner.
 */
public final class CardState {

    private CardState() {
    }
}
