package com.sun.javacard.cm.impl.wad;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The FormLoginConfig class is used to hold the contents of a
 * &lt;form-login-config&gt; element in web.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class FormLoginConfig {
    private String loginPage;
    private String errorPage;

    public FormLoginConfig(String loginPage, String errorPage) {
        this.loginPage = loginPage;
        this.errorPage = errorPage;
    }

    /**
     * Returns the loginPage of this formLoginConfig
     */
    public String getLoginPage() {
        return loginPage;
    }

    /**
     * Returns the errorPage of this formLoginConfig
     */
    public String getErrorPage() {
        return errorPage;
    }
}
