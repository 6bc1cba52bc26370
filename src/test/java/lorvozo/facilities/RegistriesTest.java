package lorvozo.facilities;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.cm.impl.ApplicationImpl;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcre.Card;
import com.sun.javacard.jcre.TaskRegistryAccessor;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.util.JCSystemAccessor;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javacard.framework.Shareable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The service, event and task registries as an application calls them: two applications, the
 * second inside the first one's namespace, in their own contexts.
 */
class RegistriesTest {

    private static final String APP_URI = "///facilitiestest";
    private static final int CTX = 40;
    private static final int APP = 101;
    private static final String OTHER_URI = "///facilitiestest/sub";
    private static final int OTHER_CTX = 41;
    private static final int OTHER_APP = 102;

    private ApplicationImpl app;
    private ApplicationImpl other;

    interface Body {
        void run() throws Exception;
    }

    static class Echo implements Shareable {
    }

    static class EchoFactory implements ServiceFactory {
        final Echo echo = new Echo();

        public Shareable create(String serviceURI, Object parameter) {
            return echo;
        }
    }

    static class Listener implements EventNotificationListener {
        final Vector<SharedEvent> events = new Vector<SharedEvent>();
        volatile int context = -1;

        public void notify(SharedEvent event) {
            context = NativeMethods.getCurrentContext();
            events.addElement(event);
        }
    }

    static class Task implements Runnable {
        final CountDownLatch ran = new CountDownLatch(1);
        volatile int context = -1;

        public void run() {
            context = NativeMethods.getCurrentContext();
            ran.countDown();
        }
    }

    @BeforeAll
    static void createAccessor() {
        JCSystemAccessor.instantiateJCSystemAccessor();
    }

    @BeforeEach
    void addApplications() throws Exception {
        // Permission checks pass only while the card is not initialized.
        Assumptions.assumeFalse(Card.isInitialized());
        app = addApplication(APP_URI, APP);
        other = addApplication(OTHER_URI, OTHER_APP);
    }

    @AfterEach
    void removeApplications() throws Exception {
        createdApps().removeElement(app);
        createdApps().removeElement(other);
    }

    @SuppressWarnings("unchecked")
    private static Vector<Application> createdApps() throws Exception {
        Field apps = ApplicationImpl.class.getDeclaredField("createdApps");
        apps.setAccessible(true);
        return (Vector<Application>) apps.get(null);
    }

    private static ApplicationImpl addApplication(String appURI, int appId) throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        ApplicationImpl app = (ApplicationImpl) unsafeClass.getMethod("allocateInstance", Class.class)
                .invoke(theUnsafe.get(null), ApplicationImpl.class);
        Field uri = Application.class.getDeclaredField("appURI");
        uri.setAccessible(true);
        uri.set(app, appURI);
        app.setApplicationID(appId);
        createdApps().addElement(app);
        return app;
    }

    private static <T> T ownedBy(T object, int context, int appId) {
        NativeMethods.transferOwnershiptoContext(object, context, appId);
        return object;
    }

    private static void as(int context, int appId, Body body) throws Exception {
        NativeMethods.switchContext(context, appId);
        try {
            body.run();
        } finally {
            NativeMethods.switchContext(0, 0);
        }
    }

    @Test
    void anApplicationRegistersLooksUpListsAndUnregistersAService() throws Exception {
        ServiceRegistry registry = ServiceRegistry.getServiceRegistry();
        EchoFactory factory = ownedBy(new EchoFactory(), CTX, APP);
        EchoFactory foreign = ownedBy(new EchoFactory(), OTHER_CTX, OTHER_APP);
        String uri = "sio:///facilitiestest/sub/echo";
        as(CTX, APP, () -> {
            registry.register(uri, factory);
            assertSame(factory.echo, registry.lookup(uri));
            assertSame(factory.echo, registry.lookup(APP_URI, uri));
            assertTrue(Collections.list(registry.list()).contains(factory));
            assertThrows(SecurityException.class, () -> registry.register("sio:///elsewhere/echo", factory));
            assertThrows(SecurityException.class, () -> registry.register("sio:///facilitiestest/x", foreign));
            assertThrows(IllegalArgumentException.class,
                    () -> registry.register("sio:///standard/auth/other/x", factory));
            assertThrows(IllegalArgumentException.class, () -> registry.register("event:///facilitiestest/x", factory));
        });
        as(OTHER_CTX, OTHER_APP, () -> {
            // The URI is in this application's namespace too, but it did not register it.
            assertNull(registry.lookup(OTHER_URI, uri));
            assertFalse(Collections.list(registry.list()).contains(factory));
            assertThrows(SecurityException.class, () -> registry.unregister(uri));
        });
        as(CTX, APP, () -> {
            registry.unregister(uri);
            assertNull(registry.lookup(uri));
        });
    }

    @Test
    void theRuntimeRegistersOnlyStandardServicesThatNobodyUnregisters() {
        ServiceRegistry registry = ServiceRegistry.getServiceRegistry();
        EchoFactory factory = new EchoFactory();
        String uri = "sio:///standard/facilitiestest/echo";
        registry.register(uri, factory);
        assertSame(factory.echo, registry.lookup(uri));
        assertThrows(SecurityException.class, () -> registry.unregister(uri));
        assertThrows(SecurityException.class, () -> registry.register("sio:///facilitiestest/echo", factory));
        assertThrows(IllegalArgumentException.class, () -> registry.lookup("sio:opaque"));
    }

    @Test
    void aListenerIsNotifiedInItsOwnersContextUntilUnregistered() throws Exception {
        EventRegistry registry = EventRegistry.getEventRegistry();
        Listener listener = ownedBy(new Listener(), CTX, APP);
        String created = Event.EVENT_STANDARD_APP_CREATED_URI;
        as(CTX, APP, () -> registry.register(created, listener));

        registry.notifyListeners(new Event(OTHER_URI, created, "data"));
        assertEquals(1, listener.events.size());
        SharedEvent event = listener.events.elementAt(0);
        assertEquals(OTHER_URI, event.getSourceURI());
        assertEquals(created, event.getURI());
        assertEquals("data", event.getData());
        assertEquals(CTX, listener.context);

        as(CTX, APP, () -> registry.unregister(created, listener));
        registry.notifyListeners(new Event(OTHER_URI, created, null));
        assertEquals(1, listener.events.size());
    }

    @Test
    void eventsKeepToTheStandardAndTheSourceNamespaces() throws Exception {
        EventRegistry registry = EventRegistry.getEventRegistry();
        Listener listener = ownedBy(new Listener(), CTX, APP);
        assertThrows(IllegalArgumentException.class, () -> new Event(APP_URI, "event:///standard/app/renamed", null));
        assertThrows(IllegalArgumentException.class, () -> new Event(APP_URI, "event:///standard", null));
        // The runtime may only send standard events.
        assertThrows(SecurityException.class, () -> new Event(APP_URI, "event:///facilitiestest/x", null));
        as(CTX, APP, () -> {
            assertThrows(IllegalArgumentException.class,
                    () -> registry.register("///standard", Event.EVENT_STANDARD_APP_CREATED_URI, listener));
            assertThrows(IllegalArgumentException.class, () -> registry.register(APP_URI, "event:///elsewhere/x", listener));
            assertThrows(IllegalArgumentException.class, () -> registry.register("sio:///facilitiestest/x", listener));
            assertThrows(SecurityException.class,
                    () -> registry.register(Event.EVENT_STANDARD_APP_CREATED_URI, ownedBy(new Listener(), OTHER_CTX, OTHER_APP)));
        });
    }

    @Test
    void aRestartableTaskRunsAgainInItsOwnersContext() throws Exception {
        TaskRegistry registry = TaskRegistry.getTaskRegistry();
        Task task = ownedBy(new Task(), CTX, APP);
        as(CTX, APP, () -> {
            registry.register(task);
            assertEquals(Collections.singletonList(task), Collections.list(registry.list()));
            assertThrows(SecurityException.class, () -> registry.register(ownedBy(new Task(), OTHER_CTX, OTHER_APP)));
        });

        // The restart path of Card.reset, run by the runtime.
        TaskRegistryAccessor accessor = TaskRegistryAccessor.getTaskRegistryAccessor();
        for (Runnable registered : Collections.list(accessor.list())) {
            if (registered == task) {
                accessor.runIt(registered);
            }
        }
        assertTrue(task.ran.await(10, TimeUnit.SECONDS));
        assertEquals(CTX, task.context);

        as(CTX, APP, () -> {
            registry.unregister(task);
            assertFalse(registry.list().hasMoreElements());
        });
        assertFalse(Collections.list(accessor.list()).contains(task));
    }
}
