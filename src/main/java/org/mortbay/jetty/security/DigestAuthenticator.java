package org.mortbay.jetty.security;

import com.sun.javacard.security.Principal;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpHeaders;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

/**
 * HTTP Digest authentication (MD5, qop "auth"). The fields the client sends go to the realm as a
 * Digest credential, for an authenticator that knows the password to check. Nonces are made here:
 * the time they were made and a hash of that time with a secret of this server, so a nonce is
 * recognized without being stored and refused as stale once older than a minute.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class DigestAuthenticator implements Authenticator
{
    static final long MAX_NONCE_AGE = 60000;

    private static final byte[] secret = new byte[16];

    static
    {
        new SecureRandom().nextBytes(secret);
    }

    public Principal authenticate(UserRealm realm, String pathInContext, Request request, Response response)
        throws IOException
    {
        boolean stale = false;
        String credentials = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (credentials != null && credentials.regionMatches(true, 0, "Digest ", 0, 7))
        {
            Digest digest = parse(credentials.substring(7), request.getMethod());
            int nonceCheck = checkNonce(digest.nonce, System.currentTimeMillis());
            if (nonceCheck > 0 && digest.username != null)
            {
                Principal user = realm.authenticate(digest.username, digest, request, "DIGEST");
                if (user != null)
                {
                    request.setAuthType("DIGEST");
                    request.setUserPrincipal(user);
                    return user;
                }
            }
            stale = nonceCheck == 0;
        }
        if (response != null)
        {
            String domain = request.getContextPath();
            response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Digest realm=\"" + realm.getName() + "\", domain=\""
                + (domain.length() == 0 ? "/" : domain) + "\", nonce=\"" + newNonce(System.currentTimeMillis())
                + "\", algorithm=MD5, qop=\"auth\"" + (stale ? ", stale=true" : ""));
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return null;
    }

    /**
     * Reads the comma separated name=value pairs of a Digest Authorization header; values may be
     * quoted, with '\' escaping the next character.
     */
    static Digest parse(String fields, String method)
    {
        Digest digest = new Digest();
        digest.method = method;
        int i = 0;
        int length = fields.length();
        while (i < length)
        {
            while (i < length && (fields.charAt(i) == ',' || fields.charAt(i) == ' '))
                i++;
            int eq = fields.indexOf('=', i);
            if (eq < 0)
                break;
            String name = fields.substring(i, eq).trim().toLowerCase();
            StringBuffer value = new StringBuffer();
            i = eq + 1;
            if (i < length && fields.charAt(i) == '"')
            {
                for (i++; i < length && fields.charAt(i) != '"'; i++)
                {
                    if (fields.charAt(i) == '\\' && i + 1 < length)
                        i++;
                    value.append(fields.charAt(i));
                }
                i++;
            }
            else
            {
                for (; i < length && fields.charAt(i) != ','; i++)
                    value.append(fields.charAt(i));
            }
            String v = value.toString().trim();
            if (name.equals("username"))
                digest.username = v;
            else if (name.equals("realm"))
                digest.realm = v;
            else if (name.equals("nonce"))
                digest.nonce = v;
            else if (name.equals("nc"))
                digest.nc = v;
            else if (name.equals("cnonce"))
                digest.cnonce = v;
            else if (name.equals("qop"))
                digest.qop = v;
            else if (name.equals("uri"))
                digest.uri = v;
            else if (name.equals("response"))
                digest.response = v;
        }
        return digest;
    }

    static String newNonce(long time)
    {
        String stamp = Long.toHexString(time);
        return stamp + "-" + sign(stamp);
    }

    /**
     * @return 1 for a nonce of this server still fresh at now, 0 for one that is stale, -1 for one
     *         that is not of this server
     */
    static int checkNonce(String nonce, long now)
    {
        int dash = nonce == null ? -1 : nonce.indexOf('-');
        if (dash <= 0 || !nonce.substring(dash + 1).equals(sign(nonce.substring(0, dash))))
            return -1;
        long age;
        try
        {
            age = now - Long.parseLong(nonce.substring(0, dash), 16);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
        return (age >= 0 && age <= MAX_NONCE_AGE) ? 1 : 0;
    }

    private static String sign(String stamp)
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(stamp.getBytes("ISO-8859-1"));
            md5.update(secret);
            return new BigInteger(1, md5.digest()).toString(16);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The fields of a Digest Authorization header, with the method of the request.
     */
    public static class Digest extends Credential
    {
        public String method;
        public String username;
        public String realm;
        public String nonce;
        public String nc;
        public String cnonce;
        public String qop;
        public String uri;
        public String response;
    }
}
