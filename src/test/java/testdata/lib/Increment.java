package testdata.lib;

/**
 * Test extension library: adds one.
 */
public final class Increment {

    private Increment() {
    }

    public static byte of(byte b) {
        return (byte) (b + 1);
    }
}
