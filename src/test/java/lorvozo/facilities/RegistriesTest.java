/*
 * Checks the service and event registries with no application on the thread, after setup
 * instantiates the JCSystem accessor. The runtime may register and look up standard sio URIs, but
 * may not unregister them or register other URIs. It may also build only known standard events.
 */
package lorvozo.facilities;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.util.JCSystemAccessor;

import javacard.framework.Shareable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registries' rules for the runtime itself, in context 0 with no application on the thread.
 */
class RegistriesTest {

    /**
     * Passed as the client URI where a registry call takes the calling application.
     */
    private static final String APP_URI = "///facilitiestest";

    /**
     * Returns its single Shareable for every request, so a lookup result can be matched with
     * assertSame.
     */
    static class EchoFactory implements ServiceFactory {
        final Shareable echo = new Shareable() {
        };

        public Shareable create(String serviceURI, Object parameter) {
            return echo;
        }
    }

    @BeforeAll
    static void createAccessor() {
        JCSystemAccessor.instantiateJCSystemAccessor();
    }

    @Test
    void theRuntimeRegistersOnlyStandardServicesThatNobodyUnregisters() {
        ServiceRegistry registry = ServiceRegistry.getServiceRegistry();
        EchoFactory factory = new EchoFactory();
        String uri = "sio:///standard/facilitiestest/echo";
        registry.register(uri, factory);
        assertSame(factory.echo, registry.lookup(uri));
        // registered by no application, so not by this one
        assertNull(registry.lookup(APP_URI, uri, null));
        assertThrows(SecurityException.class, () -> registry.unregister(uri));
        assertThrows(SecurityException.class, () -> registry.register("sio:///facilitiestest/echo", factory));
        // An opaque sio URI with no hierarchical part is rejected as an argument.
        assertThrows(IllegalArgumentException.class, () -> registry.lookup("sio:opaque"));
    }

    @Test
    void theRuntimeSendsOnlyTheSixStandardEvents() {
        assertThrows(IllegalArgumentException.class, () -> new Event(APP_URI, "event:///standard/app/renamed", null));
        assertThrows(IllegalArgumentException.class, () -> new Event(APP_URI, "event:///standard", null));
        assertThrows(SecurityException.class, () -> new Event(APP_URI, "event:///facilitiestest/x", null));
    }
}
