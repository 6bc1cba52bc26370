/*
 * Checks the registry that CryptoProvider keeps in shared static state. Constructing a provider
 * registers it, and a second provider with a name already taken is refused. A lookup asks
 * providers in registration order, or asks only the provider it names. The test also checks the
 * list of all algorithm names and the search for providers by a name or dotted prefix.
 */
package lorvozo.spi.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CryptoProviderTest {

    /** Answers each of its names with its own name. */
    private static class NamedProvider extends CryptoProvider {
        NamedProvider(String name, String... algorithms) {
            super(name, algorithms);
        }

        /**
         * Answers only for its own algorithms, so a lookup's result tells which provider answered;
         * the null for any other name lets the search go on to later providers.
         */
        protected Object createAlgorithmImpl(String algorithmName, boolean isAdapter) {
            return Arrays.asList(getAlgorithmNames()).contains(algorithmName) ? getName() : null;
        }
    }

    @Test
    void providersAreAskedInRegistrationOrderOrByName() {
        new NamedProvider("test.First", "test.order.A", "test.order.B");
        new NamedProvider("test.Second", "test.order.B", "test.order.C");
        // The name alone decides the clash, even though this provider would offer a new algorithm.
        assertThrows(IllegalArgumentException.class, () -> new NamedProvider("test.First", "test.order.D"));

        // Both providers offer B; First was registered earlier, so it answers.
        assertEquals("test.First", CryptoProvider.getAlgorithmImpl("test.order.B"));
        assertEquals("test.Second", CryptoProvider.getAlgorithmImpl("test.order.C", false));
        assertEquals("test.Second", CryptoProvider.getAlgorithmImpl("test.order.B", "test.Second"));
        // A named provider is the only one asked.
        assertNull(CryptoProvider.getAlgorithmImpl("test.order.A", "test.Second"));
        // An unknown provider name gives null rather than an exception.
        assertNull(CryptoProvider.getAlgorithmImpl("test.order.A", "test.Nobody"));
        assertNull(CryptoProvider.getAlgorithmImpl("test.order.D"));
        assertThrows(NullPointerException.class, () -> CryptoProvider.getAlgorithmImpl(null));

        String[] algorithms = CryptoProvider.getAlgorithms();
        // Other providers' names are in the list too, so the check starts at A: First adds A and
        // B, and Second adds only C because B is already listed.
        int a = Arrays.asList(algorithms).indexOf("test.order.A");
        assertEquals(Arrays.asList("test.order.A", "test.order.B", "test.order.C"),
                Arrays.asList(algorithms).subList(a, a + 3));
        // One dot matches the whole name only; two or more match as a prefix.
        assertArrayEquals(new String[] { "test.Second" }, CryptoProvider.getProviders("TEST.ORDER.c"));
        assertArrayEquals(new String[] { "test.First", "test.Second" }, CryptoProvider.getProviders("test.order."));
        // No match gives null, not an empty array.
        assertNull(CryptoProvider.getProviders("test.order"));
    }
}
