package lorvozo.servlet.http;

import javacard.framework.Shareable;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * An authenticator able to check an HTTP digest authentication response (RFC
 * 2617) against the password it holds.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface HttpDigestAuthentication extends Shareable {

    /**
     * Checks a digest response. The fields are those of the client's
     * <code>Authorization</code> header; <code>qop</code>, <code>nc</code> and
     * <code>cnonce</code> are null when the client sent no quality of protection.
     *
     * @return true if the response matches the one computed from the password.
     */
    boolean check(String username, String realm, String method, String uri, String nonce,
            String nc, String cnonce, String qop, String response);
}
