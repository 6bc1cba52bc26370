/*
 * Checks the protection domains of the platform policy and one application domain bound to
 * Classic. Setup instantiates JCSystemAccessor and builds the platform policy only when its domain
 * map is still empty, so a second run in the same JVM does not rebuild it. The tests cover which
 * permissions each platform domain implies, that a bound domain refuses permissions its platform
 * domain excludes while accepting others, and that a refused domain name leaves the current
 * application context unchanged. A separate test shows that checkPermission passes any permission
 * when no application is on the thread.
 */
package com.sun.javacard.spi.security;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.security.AccessController;
import com.sun.javacard.util.JCSystemAccessor;

import lorvozo.facilities.EventRegistryPermission;
import lorvozo.facilities.ServiceRegistryPermission;
import lorvozo.facilities.TaskRegistryPermission;
import lorvozo.framework.JCRuntimePermission;
import lorvozo.security.NamedPermission;
import lorvozo.security.URIPermission;
import lorvozo.spi.cardmgmt.CardManagementPermission;
import lorvozo.spi.framework.JCREPermission;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProtectionDomainTest {

    @BeforeAll
    static void initializePlatformPolicy() {
        JCSystemAccessor.instantiateJCSystemAccessor();
        if (ProtectionDomain.PLATFORM_POLICY_DOMAINS.isEmpty()) {
            ProtectionDomain.initializePlatformPolicy();
        }
    }

    @Test
    void platformDomainsHoldTheConfiguredIncludesWithTheirExclusionsWinning() {
        ProtectionDomain classic = ProtectionDomain.PLATFORM_POLICY_DOMAINS.get("Classic");
        ProtectionDomain web = ProtectionDomain.PLATFORM_POLICY_DOMAINS.get("Web");
        ProtectionDomain cardManagement = ProtectionDomain.PLATFORM_POLICY_DOMAINS.get("CardManagement");
        assertTrue(classic.implies(new TaskRegistryPermission("task.register")));
        assertTrue(classic.implies(new ServiceRegistryPermission("sio:///standard/auth/holder/global/pin", "lookup")));
        assertTrue(classic.implies(new EventRegistryPermission("event://aid/A000000001/01/e", "register,notify")));
        // Included through "*", excluded for Classic only.
        assertFalse(classic.implies(new JCRuntimePermission("thread.create")));
        assertTrue(web.implies(new JCRuntimePermission("thread.create")));
        assertFalse(web.implies(new CardManagementPermission("application.create")));
        assertTrue(cardManagement.implies(new CardManagementPermission("application.create")));
        assertTrue(cardManagement.implies(new JCREPermission("callPermJCREEPO.CARDMGMT")));
        // A platform domain refuses added permissions with SecurityException.
        assertThrows(SecurityException.class, () -> web.add(new NamedPermission("x")));

        // The new domain is bound through the Classic alias and reports being bound to "Classic".
        ProtectionDomain bound = ProtectionDomain.createProtectionDomain("pdtest", ProtectionDomain.DEFAULT_CLASSIC_DOMAIN_ALIAS);
        assertTrue(bound.isBoundToDomain("Classic"));
        // A permission that Classic excludes cannot be added to a domain bound to Classic.
        assertThrows(SecurityException.class, () -> bound.add(new JCRuntimePermission("thread.modify")));
        // Added named and URI permissions match by wildcard, and permissions inherited from
        // Classic such as task.unregister are implied too.
        bound.add(new NamedPermission("pdtest.*"));
        assertTrue(bound.implies(new NamedPermission("pdtest.run")));
        assertTrue(bound.implies(new TaskRegistryPermission("task.unregister")));
        assertFalse(bound.implies(new JCRuntimePermission("credentialManager.get")));
        bound.add(new URIPermission("http://some.com/docs/*", "read"));
        assertTrue(bound.implies(new URIPermission("http://some.com/docs/a", "read")));

        // A refused name leaves the caller in its own context.
        NativeMethods.switchContext(2, 3);
        try {
            assertThrows(IllegalArgumentException.class,
                    () -> ProtectionDomain.createProtectionDomain("Web", ProtectionDomain.DEFAULT_CLASSIC_DOMAIN_ALIAS));
            assertEquals(3, NativeMethods.getCurrentAppId());
        } finally {
            NativeMethods.switchContext(0, 0);
        }
    }

    @Test
    void withNoApplicationOnTheThreadEveryPermissionPasses() {
        // Returning without an exception is the pass condition for both checks.
        AccessController.checkPermission(new CardManagementPermission("application.delete"));
        AccessController.checkPermission(new JCRuntimePermission("thread.create"));
    }
}
