/*
 * Checks how URI-based and named permission classes imply one another, and which names and actions
 * they refuse. It then checks how PermissionsParser turns one line of text into a permission.
 * Implication is tested against path, host and port wildcards, actions, and class. The parser is
 * tested against spacing, quoting, action order, and names that are not permission classes.
 */
package lorvozo.security;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.PermissionsParser;
import com.sun.javacard.util.JCSystemAccessor;

import java.security.Permission;

import lorvozo.facilities.EventRegistryPermission;
import lorvozo.facilities.ServiceRegistryPermission;
import lorvozo.facilities.TaskRegistryPermission;
import lorvozo.framework.JCRuntimePermission;
import lorvozo.spi.cardmgmt.CardManagementPermission;
import lorvozo.spi.framework.JCREPermission;

import org.junit.jupiter.api.Test;

class PermissionsTest {

    @Test
    void uriPermissionsImplyByPatternAuthorityAndActions() {
        URIPermission docs = new URIPermission("http://some.com/docs/*", "Write, read");
        // Actions are lower-cased, trimmed and put in a fixed order, so "Write, read" reads back
        // as "read,write".
        assertEquals("read,write", docs.getActions());
        assertTrue(docs.implies(new URIPermission("http://some.com/docs/a/b", "read")));
        // A permission with no actions is implied here. The reverse fails further down: an
        // action-less permission does not imply one with read.
        assertTrue(docs.implies(new URIPermission("http://some.com/docs/a")));
        assertFalse(docs.implies(new URIPermission("http://some.com/docs", "read")));
        assertFalse(docs.implies(new URIPermission("http://some.com/docsecret", "read")));
        assertFalse(docs.implies(new URIPermission("http://some.com/docsecret/*", "read")));
        // An extra action, another host or another scheme each defeats the match.
        assertFalse(docs.implies(new URIPermission("http://some.com/docs/a", "read,connect")));
        assertFalse(docs.implies(new URIPermission("http://other.com/docs/a", "read")));
        assertFalse(docs.implies(new URIPermission("https://some.com/docs/a", "read")));
        assertFalse(new URIPermission("http://some.com/docs/a").implies(new URIPermission("http://some.com/docs/a", "read")));

        // A leading *. matches subdomains at any depth but not the bare domain. A port of *
        // requires some port to be present. A host of * with port 80 takes any host on port 80.
        assertTrue(new URIPermission("socket://*.some.com").implies(new URIPermission("socket://a.b.some.com")));
        assertFalse(new URIPermission("socket://*.some.com").implies(new URIPermission("socket://some.com")));
        assertTrue(new URIPermission("socket://some.com:*").implies(new URIPermission("socket://some.com:80")));
        assertFalse(new URIPermission("socket://some.com:*").implies(new URIPermission("socket://some.com")));
        assertTrue(new URIPermission("socket://*:80").implies(new URIPermission("socket://x.org:80")));

        // Only permissions of the same class imply each other.
        ServiceRegistryPermission services = new ServiceRegistryPermission("sio://*/*", "lookup");
        assertTrue(services.implies(new ServiceRegistryPermission("sio://aid/A000000001/01/svc", "lookup")));
        assertTrue(services.implies(new ServiceRegistryPermission("sio:///standard/auth/holder/global/pin", "lookup")));
        assertFalse(services.implies(new ServiceRegistryPermission("sio:///a", "register")));
        assertFalse(new URIPermission("sio://*/*", "lookup").implies(new ServiceRegistryPermission("sio:///a", "lookup")));
        // These classes reject the action "notify" with an sio URI, and URIPermission rejects a
        // relative URI.
        assertThrows(IllegalArgumentException.class, () -> new ServiceRegistryPermission("sio:///a", "notify"));
        assertThrows(IllegalArgumentException.class, () -> new EventRegistryPermission("sio:///a", "notify"));
        assertThrows(IllegalArgumentException.class, () -> new URIPermission("relative/path"));
    }

    @Test
    void namedPermissionsTakeOnlyTheirListedNamesAndImplyByWildcard() {
        // A name ending in ".*" implies every name under that prefix and nothing outside it.
        assertTrue(new JCRuntimePermission("thread.*").implies(new JCRuntimePermission("thread.create")));
        assertFalse(new JCRuntimePermission("thread.*").implies(new JCRuntimePermission("credentialManager.get")));
        assertTrue(new CardManagementPermission("application.*").implies(new CardManagementPermission("application.delete")));
        assertTrue(new JCREPermission("callPermJCREEPO.*")
                .implies(new JCREPermission("callPermJCREEPO.lorvozo.facilities.ServiceRegistry")));
        // Three kinds of name are refused: a name not on the class's list, a wildcard deeper than
        // a listed prefix, and a wildcard inside a word.
        assertThrows(IllegalArgumentException.class, () -> new TaskRegistryPermission("task.run"));
        assertThrows(IllegalArgumentException.class, () -> new JCREPermission("callPermJCREEPO.lorvozo.*"));
        assertThrows(IllegalArgumentException.class, () -> new CardManagementPermission("application.cre*"));
    }

    @Test
    void permissionLinesNameTheClassThenItsQuotedArguments() {
        // The accessor is instantiated before any line is parsed.
        JCSystemAccessor.instantiateJCSystemAccessor();
        Permission p = PermissionsParser.parsePermissionString(
                "  lorvozo.facilities.EventRegistryPermission \"event:///standard/*\"   \"notify,register\" ");
        // Leading, trailing and separating spaces are skipped. The parsed actions equal the same
        // set written in the other order.
        assertEquals(new EventRegistryPermission("event:///standard/*", "register,notify"), p);
        assertEquals(new TaskRegistryPermission("task.*"),
                PermissionsParser.parsePermissionString("lorvozo.facilities.TaskRegistryPermission \"task.*\""));
        // A name with no actions gives the JCREPermission named NAME_CALL_PERM_JCRE_EPO.
        assertEquals(JCREPermission.NAME_CALL_PERM_JCRE_EPO, PermissionsParser.parsePermissionString(
                "lorvozo.spi.framework.JCREPermission \"callPermJCREEPO\"").getName());
        // A class that is not a Permission, a class that is not found and a null line each give
        // null rather than an exception.
        assertNull(PermissionsParser.parsePermissionString("java.lang.String \"x\""));
        assertNull(PermissionsParser.parsePermissionString("no.such.Permission \"x\""));
        assertNull(PermissionsParser.parsePermissionString(null));
    }
}
