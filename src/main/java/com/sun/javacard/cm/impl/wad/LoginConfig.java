package com.sun.javacard.cm.impl.wad;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The LoginConfig class is used to hold the contents of a
 * &lt;login-config&gt; element in web.xml. Each part is null when absent.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class LoginConfig {
    private String authMethod;
    private String realmName;
    private FormLoginConfig formLoginConfig;

    public LoginConfig(String authMethod, String realmName, FormLoginConfig formLoginConfig) {
        this.authMethod = authMethod;
        this.realmName = realmName;
        this.formLoginConfig = formLoginConfig;
    }

    /**
     * Returns the authMethod of this loginConfig
     */
    public String getAuthMethod() {
        return authMethod;
    }

    /**
     * Returns the realmName of this loginConfig
     */
    public String getRealmName() {
        return realmName;
    }

    /**
     * Returns the formLoginConfig of this loginConfig
     */
    public FormLoginConfig getFormLoginConfig() {
        return formLoginConfig;
    }
}
