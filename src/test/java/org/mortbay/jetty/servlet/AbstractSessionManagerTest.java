/*
 * Tests the session manager's bookkeeping. The first test records binding-listener callbacks as a
 * value is set, cleared and dropped by invalidation. The second checks that a session expires
 * after inactivity. Each test builds its own manager, so they share no state.
 */
package org.mortbay.jetty.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.jupiter.api.Test;

class AbstractSessionManagerTest {

    @Test
    void boundValuesHearOfRemovalAndInvalidation() {
        // Callbacks are appended in the order they fire, so the final equality checks both which
        // events fire and their sequence.
        final List<String> events = new ArrayList<String>();
        HttpSessionBindingListener listener = new HttpSessionBindingListener() {
            public void valueBound(HttpSessionBindingEvent event) {
                events.add("bound " + event.getName());
            }

            public void valueUnbound(HttpSessionBindingEvent event) {
                events.add("unbound " + event.getName());
            }
        };
        AbstractSessionManager manager = new AbstractSessionManager(null, 60);
        AbstractSessionManager.Session session = manager.newSession();
        assertTrue(session.isNew());
        session.setAttribute("a", listener);
        // Setting null acts as removal and fires "unbound a" before "b" is ever bound.
        session.setAttribute("a", null);
        session.setAttribute("b", listener);
        // Looking the session up by its id returns the same object and clears isNew, as the next
        // assertion shows.
        assertSame(session, manager.getSession(session.getId()));
        assertFalse(session.isNew());
        // Invalidation unbinds every remaining attribute, so "unbound b" is the last event.
        session.invalidate();
        assertEquals(java.util.Arrays.asList("bound a", "unbound a", "bound b", "unbound b"), events);
        assertNull(manager.getSession(session.getId()));
        assertFalse(manager.isValid(session));
        assertThrows(IllegalStateException.class, () -> session.getAttribute("b"));
    }

    @Test
    void aSessionUnusedPastItsIntervalExpires() throws Exception {
        AbstractSessionManager manager = new AbstractSessionManager(null, 60);
        AbstractSessionManager.Session session = manager.newSession();
        // One second of allowed inactivity; sleeping 1100 ms leaves a 100 ms margin past it, so
        // the lookup then finds nothing.
        session.setMaxInactiveInterval(1);
        Thread.sleep(1100);
        assertNull(manager.getSession(session.getId()));
        // Each new session gets an id distinct from the previous one.
        assertNotEquals(manager.newSession().getId(), manager.newSession().getId());
    }
}
