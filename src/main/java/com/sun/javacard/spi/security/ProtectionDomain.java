package com.sun.javacard.spi.security;

import com.sun.javacard.PermissionsParser;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcre.JCRuntime;
import com.sun.javacard.security.PermissionSet;
import com.sun.javacard.spi.cardmgmt.ApplicationGroup;

import java.security.Permission;
import java.util.Enumeration;
import java.util.Hashtable;

import lorvozo.facilities.EventRegistryPermission;
import lorvozo.facilities.ServiceRegistryPermission;
import lorvozo.facilities.TaskRegistryPermission;
import lorvozo.framework.ContextPermission;
import lorvozo.framework.JCRuntimePermission;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.io.ConnectorPermission;
import lorvozo.security.CryptoServicePermission;
import lorvozo.security.NamedPermission;
import lorvozo.security.URIPermission;
import lorvozo.spi.cardmgmt.CardManagementPermission;
import lorvozo.spi.framework.JCREPermission;

/**
 * A ProtectionDomain is an abstraction of protection policy of
 * a set of code. A ProtectionDomain is either one of the named platform
 * policy domains or a domain bound to such a platform domain, and it can be
 * associated with an application group.
 * 
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class ProtectionDomain {

    /**
     * The excluded permissions on which checking is done.
     */
    PermissionSet excludedPermissions;

    /**
     * The (considered) permissions on which checking is done.
     */
    PermissionSet permissions;

    /**
     * The effective permissions obtained by joining the platform domain's
     * permissions and this domain's permissions.
     */
    private PermissionSet effectivePermissionSet = null;

    /**
     * The name of the default card management domain
     * (see the description of ProtectionDomain in JCRE specification).
     */
    public static final String DEFAULT_CARD_MANAGEMENT_DOMAIN_ALIAS = "CardManagement";

    /**
     * The name of the default classic domain
     * (see the description of ProtectionDomain in JCRE specification).
     */
    public static final String DEFAULT_CLASSIC_DOMAIN_ALIAS        = "Classic";

    /**
     * The name of the default extended domain
     * (see the description of ProtectionDomain in JCRE specification).
     */
    public static final String DEFAULT_EXTENDED_DOMAIN_ALIAS       = "Extended";

    /**
     * The name of the default web domain
     * (see the description of ProtectionDomain in JCRE specification).
     */
    public static final String DEFAULT_WEB_DOMAIN_ALIAS            = "Web";

    /**
     * The map of the currently available named platform policy domains.
     */
    static final Hashtable<String, ProtectionDomain> PLATFORM_POLICY_DOMAINS = new Hashtable<String, ProtectionDomain>(4);

    /**
     * The excluded permissions associated with the Web platform domain.
     */
    private static final Permission[] EXCLUDED_WEB_PERMISSIONS = {
        new JCREPermission("callTempJCREEPO.*")
    };

    /**
     * The excluded permissions associated with the Extended platform domain.
     */
    private static Permission[] EXCLUDED_EXTENDED_PERMISSIONS  = { };

    /**
     * The excluded permissions associated with the Classic platform domain.
     */
    private static Permission[] EXCLUDED_CLASSIC_PERMISSIONS   = {
        new JCREPermission("callPermJCREEPO.EXTENDED"),
        new ContextPermission("//*/*", "transfer"),
        // JCRuntime access permissions to credentialManager
        new JCRuntimePermission("credentialManager.*"),
        // JCRuntime access permissions to thread
        new JCRuntimePermission("thread.*")
    };

    /**
     * The excluded permissions associated with the CardManagement platform
     * domain.
     */
    private static final Permission[] EXCLUDED_CARDMANAGEMENT_PERMISSIONS = { };

    /**
     * The name of this domain.
     */
    private String name;

    /**
     * The platform domain this domain is bound to; null for platform domains.
     */
    private ProtectionDomain platformDomain;

    /**
     * Using configured included permissions and the excluded permissions, creates the named platform policy domains.
     * 
     */
    public static void initializePlatformPolicy() {

        // The private constructor puts each platform domain into PLATFORM_POLICY_DOMAINS, so any
        // earlier call, even one that failed partway, makes this throw. The method runs at most
        // once.
        if (PLATFORM_POLICY_DOMAINS.size() > 0) {
            /* already initialized */
            throw new IllegalStateException("Platform Policy already initialized.");
        }

        ProtectionDomain web;
        ProtectionDomain extended;
        ProtectionDomain classic;
        ProtectionDomain cardManagement;

        Permission included;

        int i;

        included = null;
        // Each constructor call registers the domain under its alias right away, before its
        // permissions are filled in.
        web      = new ProtectionDomain(DEFAULT_WEB_DOMAIN_ALIAS);

        // Reads webDomain.include.0, .1, and so on, and stops at the first index whose parsed
        // value is null. Indexes must run from 0 without gaps: with .0, .1 and .3 set, .3 is never
        // read.
        for (i = 0; i < Integer.MAX_VALUE; i++) {
            included = PermissionsParser.parsePermissionString(JCRuntime.getConfigProperty("webDomain.include." + i, null));

            if (included == null) {
                break;
            }

            web.addToIncludedSet(included);
        }
        for (Permission currentExcluded : EXCLUDED_WEB_PERMISSIONS) {
            web.addToExcludedSet(currentExcluded);
        }
        // Included and excluded sets must be filled before this line. After it, addToIncludedSet
        // and addToExcludedSet throw SecurityException.
        web.setReadOnly();

        included = null;
        extended = new ProtectionDomain(DEFAULT_EXTENDED_DOMAIN_ALIAS);
        for (i = 0; i < Integer.MAX_VALUE; i++) {
            included = PermissionsParser.parsePermissionString(JCRuntime.getConfigProperty("extendedDomain.include." + i, null));

            if (included == null) {

                break;
            }

            extended.addToIncludedSet(included);
        }
        for (Permission currentExcluded : EXCLUDED_EXTENDED_PERMISSIONS) {
            extended.addToExcludedSet(currentExcluded);
        }
        extended.setReadOnly();

        included = null;
        classic  = new ProtectionDomain(DEFAULT_CLASSIC_DOMAIN_ALIAS);
        for (i = 0; i < Integer.MAX_VALUE; i++) {
            included = PermissionsParser.parsePermissionString(JCRuntime.getConfigProperty("classicDomain.include." + i, null));

            if (included == null) {

                break;
            }

            classic.addToIncludedSet(included);
        }
        // These exclusions always win for Classic and for every domain bound to it, whatever the
        // config includes.
        for (Permission currentExcluded : EXCLUDED_CLASSIC_PERMISSIONS) {
            classic.addToExcludedSet(currentExcluded);
        }
        classic.setReadOnly();

        included       = null;
        cardManagement = new ProtectionDomain(DEFAULT_CARD_MANAGEMENT_DOMAIN_ALIAS);
        for (i = 0; i < Integer.MAX_VALUE; i++) {
            included = PermissionsParser.parsePermissionString(JCRuntime.getConfigProperty("cmDomain.include." + i, null));

            if (included == null) {
                break;
            }

            cardManagement.addToIncludedSet(included);
        }
        for (Permission currentExcluded : EXCLUDED_CARDMANAGEMENT_PERMISSIONS) {
            cardManagement.addToExcludedSet(currentExcluded);
        }
        cardManagement.setReadOnly();

    }

    /**
     * Creates a protection domain bound to the given platform domain. The domain
     * is created in the JCRE context and then the caller's context is restored.
     */
    public static final ProtectionDomain createProtectionDomain(String name, String type) {
        // The caller's context and app id are saved here so they can be restored once the domain
        // has been created in context 0.
        int prevCtx   = NativeMethods.getCurrentContext();
        int prevAppId = NativeMethods.getCurrentAppId();
        NativeMethods.switchContext(0, 0);

        try {
            // Throws if the platform alias is not registered, so initializePlatformPolicy must have
            // run first. The new domain is not put into PLATFORM_POLICY_DOMAINS.
            ProtectionDomain pd = new ProtectionDomain(name, type);
            // Made while still in context 0, before switching back to the caller's context.
            NativeMethods.setJCREentry(pd, false);
            return pd;
        } finally {
            NativeMethods.switchContext(prevCtx, prevAppId);
        }
    }

    private boolean readOnly = false;

    private ApplicationGroup applicationGroup = null;

    /**
     * Creates a platform domain and registers it under its name.
     * 
     * @param name
     *                the name of the domain
     */
    private ProtectionDomain(String name) {
        if (name.equals("")) {
            throw new IllegalArgumentException("Illegal protection domain name.");
        }

        this.name = name;

        excludedPermissions = new PermissionSet();

        permissions = new PermissionSet();

        PLATFORM_POLICY_DOMAINS.put(name, this);
    }

    /**
     * Creates a domain.
     *
     * @param name                  the name of the domain
     * @param platformDomainAlias   the name of the platform domain
     */
    private ProtectionDomain(String name, String platformDomainAlias) {
        // Both arguments are required. The name cannot be empty, and it cannot equal a platform
        // alias.
        if ((name == null) || (platformDomainAlias == null)) {
            throw new NullPointerException();
        }

        // new String to disallow aliasing
        name = new String(name);

        if (name.equals("")) {
            throw new IllegalArgumentException("Illegal protection domain name.");
        }

        // Binds this domain to a registered platform domain and leaves platformDomain non-null.
        // Only the one-argument constructor leaves it null.
        this.platformDomain = PLATFORM_POLICY_DOMAINS.get(platformDomainAlias);

        if (this.platformDomain == null) {

            throw new IllegalArgumentException();
        }

        if (PLATFORM_POLICY_DOMAINS.containsKey(name)) {
            /* cannot take the name of a platform domain */
            throw new IllegalArgumentException();
        }

        this.name             = name;
        excludedPermissions   = new PermissionSet();
        permissions           = new PermissionSet();
    }

    /**
     * Grants a permission to this domain. A copy of the permission is added.
     * 
     * NOTE: This API method is not transactional.
     * 
     * @param p
     *                   permission to add, must be valid.
     * 
     * @throws SecurityException
     *                               if the domain is read-only or the permission is
     *                               excluded by the platform domain.
     * @throws IllegalArgumentException
     *                                      if permission is invalid.
     */
    public void add(Permission p) {
        // Access is checked before the read-only and validity checks. A null permission gets past
        // this check and then throws NullPointerException in checkValidPermission.
        if (p != null) {
            NativeMethods.checkPreviousContextAccess(p);
        }

        Permission currentWishedPermission = null;

        if (readOnly) {

            throw new SecurityException();
        }

        // Passing false means a JCREPermission is rejected here with IllegalArgumentException.
        if (!(checkValidPermission(p, false))) {

            throw new IllegalArgumentException();
        }

        /* reject permissions excluded by the platform domain */
        if ((platformDomain != null) && (!platformDomain.excludedPermissions.isEmpty())
            && platformDomain.excludedPermissions.implies(p)) {

            throw new SecurityException();
        }

        // A new instance is built from fresh String copies, so the stored permission shares no
        // objects with the caller's argument.
        if (p instanceof JCREPermission) {
            currentWishedPermission = new JCREPermission(new String(p.getName()));
        } else if (p instanceof CryptoServicePermission) {
            currentWishedPermission = new CryptoServicePermission(new String(p.getName()));
        } else if (p instanceof CardManagementPermission) {
            currentWishedPermission =
                new CardManagementPermission(new String(p.getName()));
        } else if (p instanceof NamedPermission) {
            currentWishedPermission = new NamedPermission(new String(p.getName()));
        } else if (p instanceof JCRuntimePermission) {
            currentWishedPermission = new JCRuntimePermission(new String(p.getName()));
        } else if (p instanceof TaskRegistryPermission) {
            currentWishedPermission = new TaskRegistryPermission(new String(p.getName()));
        } else if (p instanceof ServiceRegistryPermission) {
            currentWishedPermission = new ServiceRegistryPermission(new String(p.getName()), new String(p.getActions()));
        } else if (p instanceof ContextPermission) {
            currentWishedPermission = new ContextPermission(new String(p.getName()), new String(p.getActions()));
        } else if (p instanceof EventRegistryPermission) {
            currentWishedPermission = new EventRegistryPermission(new String(p.getName()), new String(p.getActions()));
        } else if (p instanceof ConnectorPermission) {
            currentWishedPermission = new ConnectorPermission(new String(p.getName()), new String(p.getActions()));
        } else if (p instanceof URIPermission) {
            currentWishedPermission = new URIPermission(new String(p.getName()), new String(p.getActions()));
        }

        /* reset the considered permissions */
        effectivePermissionSet = null;

        permissions.add(currentWishedPermission);
    }

    /**
     * Grants an included permission to this domain. Only platform domains are
     * affected. This method is private to prevent applets from recursively
     * adding parent PD permissions.
     * 
     * NOTE: This API method is not transactional.
     * 
     * @param p
     *                       permission to add
     * @exception SecurityException
     *                                  if protection domain is read-only.
     * @exception IllegalArgumentException
     *                                         if permission is invalid.
     * @exception  NullPointerException if permission is null.
     */
    private void addToIncludedSet(Permission p) {
        if (readOnly) {
            throw new SecurityException();
        }

        // Only platform domains change here. For a bound domain the call does nothing and throws
        // nothing.
        if (null == platformDomain) {
            // check, as an optimization, the validity of the permission being
            // included
            if (!(checkValidPermission(p, true))) {

                throw new IllegalArgumentException();
            }

            /* reset the considered permissions */
            effectivePermissionSet = null;

            permissions.add(p);
        }
    }

    /**
     * Grants an excluded permission to this domain. Only platform domains are
     * affected. This method is private to prevent applets from recursively
     * adding parent PD permissions.
     * 
     * NOTE: This API method is not transactional.
     * 
     * @param p
     *                       permission to add
     * @exception SecurityException
     *                                  if protection domain is read-only.
     * @exception IllegalArgumentException
     *                                         if permission is invalid.
     * @exception  NullPointerException if permission is null.
     */
    private void addToExcludedSet(Permission p) {
        if (readOnly) {
            throw new SecurityException();
        }

        // Only platform domains store exclusions. A bound domain's excludedPermissions stays
        // empty, and implies() never reads it.
        if (null == platformDomain) {
            // check, as an optimization, the validity of the permission being
            // excluded
            if (!(checkValidPermission(p, true))) {

                throw new IllegalArgumentException();
            }

            excludedPermissions.add(p);
        }
    }

    /**
     * Returns an enumeration of the Permissions in the domain.
     * 
     * @return an enumeration of the permissions of this domain.
     * 
     * @see Enumeration
     */
    public Enumeration<Permission> elements() {
        // Only this domain's own grants are returned. For a bound domain, the platform domain's
        // included permissions are not part of the result.
        return permissions.elements();
    }

    /**
     * The name of the protection domain.
     */
    public String getName() {
        // The caller gets its own copy, handed to the previous context, never the stored name
        // itself.
        String nameCopy = new String(name);
        NativeMethods.transferOwnershipToPreviousContext(nameCopy);

        return nameCopy;
    }

    /**
     * 
     * Checks that the permission domain grants the given permission.
     * 
     * NOTE: This API method is not transactional.
     * 
     * @param p
     *                       the permission to check.
     * @return true if this domain implies the given permission; false otherwise.
     */
    public boolean implies(Permission p) {
        if (p != null) {
            NativeMethods.checkPreviousContextAccess(p);
        }

        // check the validity of permission
        if (!(checkValidPermission(p, true))) {

            /* invalid permission. */
            return false;
        }

        // For a bound domain, the union of the platform permissions and its own is built once and
        // cached until the next add() or remove(). The platform set is read-only after
        // initialization, so the cache cannot go stale from that side.
        if (platformDomain != null) {
            if (effectivePermissionSet == null) {
                effectivePermissionSet = new PermissionSet(platformDomain.permissions);
                effectivePermissionSet.add(permissions);
            }

            if (!effectivePermissionSet.implies(p)) {

                return false;
            }

            // Platform exclusions override any grant. A domain bound to Classic and granted
            // JCRuntimePermission("thread.run") still gets false here, because Classic excludes
            // "thread.*".
            if (platformDomain.excludedPermissions.implies(p)) {
                return false;
            }
        } else {
            if (!permissions.implies(p)) {

                return false;
            }

            if (excludedPermissions.implies(p)) {

                return false;
            }
        }

        /* access allowed */
        return true;
    }

    /**
     * Checks to see if this protection domain is bound to given domainName.
     * A protection domain is considered to be bound to its own name and to the domain
     * corresponding to its platform domain.
     * 
     * NOTE: This API method is not transactional.
     * 
     * @return  true      if this PD is bound to given domain name, false otherwise.
     */
    public boolean isBoundToDomain(String name) {
        if (name != null) {
            NativeMethods.checkPreviousContextAccess(name);
        }

        // True for this domain's own name and for the alias of its platform domain. A null name
        // gives false.
        return ((this.name != null) && this.name.equals(name))
               || ((platformDomain != null) && (platformDomain.name.equals(name)));
    }

    /**
     * Checks to see whether the domain is set as read-only.
     * 
     * NOTE: This API method is not transactional.
     * 
     * @return true if the domain is set as read-only; false otherwise.
     * 
     * @see #setReadOnly()
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Removes this permission from the protection domain.
     * 
     * NOTE: This API method is not transactional.
     * 
     * @param p
     *                        permission to remove.
     *                        
     * @return true if the permission was removed; false otherwise.
     * 
     * @exception SecurityException
     *                                  if protection domain is read-only.
     */
    public boolean remove(Permission p) {
        if (p != null) {
            NativeMethods.checkPreviousContextAccess(p);
        }

        if (readOnly) {
            throw new SecurityException();
        }

        /* reset the considered permissions */
        effectivePermissionSet = null;

        // Exclusions are not checked on removal. Only this domain's own grants can be removed,
        // never the platform domain's.
        return permissions.remove(p);
    }

    /**
     * Makes this domain read-only. The flag, once set, is irreversible.
     * Once set to be read-only, any attempts to add or remove permissions will result in
     * a SecurityException being thrown for any caller.
     * 
     */
    public void setReadOnly() {
        // Nothing in this class clears the flag again.
        readOnly = true;
    }

    /**
     * Returns the application group to which a ProtectionDomain applies.
     */
    public ApplicationGroup getApplicationGroup() {
        return applicationGroup;
    }

    /**
     * Sets the application group to which a ProtectionDomain applies.
     */
    public void setApplicationGroup(ApplicationGroup appGroup) {
        // The group can be set only while it is still null. Setting null first leaves it open to
        // be set later.
        if (this.applicationGroup != null) {
            throw new IllegalStateException();
        }

        this.applicationGroup = appGroup;
    }

    /**
     * Classes are matched exactly, so subclasses of the listed permission types are rejected. A
     * null permission throws NullPointerException.
     */
    private boolean checkValidPermission(Permission p, boolean allowJCREPermission) {
        Class<?> pClass = p.getClass();

        // JCREPermission is valid only when the flag is true, as it is in implies() and for the
        // platform sets; add() passes false.
        if (allowJCREPermission && (pClass == JCREPermission.class)) {
           return true;
        }

        if ((pClass == URIPermission.class) || (pClass == ContextPermission.class)
            || (pClass == ConnectorPermission.class) || (pClass == ServiceRegistryPermission.class)
            || (pClass == EventRegistryPermission.class) || (pClass == NamedPermission.class)
            || (pClass == CardManagementPermission.class) || (pClass == TaskRegistryPermission.class)
            || (pClass == CryptoServicePermission.class) || (pClass == JCRuntimePermission.class)) {

            return true;
        }

        return false;
    }

}
