/*
 * Deploys two ContextHandlers directly into a ContextHandlerCollection, without a running card:
 * "app" with BASIC login and instance parameters, and "dig" with DIGEST login and none. Both use
 * the same storage directory and a stub realm. Each request goes through MemoryEndPoint.serve with
 * the collection as the server's handler. The tests cover which servlet mapping wins, context
 * parameters, static files, the switch into the firewall context, and the constraint checks.
 */
package org.mortbay.jetty.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.ContextManager;
import com.sun.javacard.cm.impl.wad.WebAppDesc;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.security.Principal;
import com.sun.javacard.util.JCSystemAccessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mortbay.jetty.MemoryEndPoint;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.security.UserRealm;

class ContextHandlerTest {

    /**
     * One temporary directory serves the whole class and becomes the card storage.
     */
    @TempDir
    static Path storage;

    /**
     * Shared by every test; both contexts are added once in deploy.
     */
    private static ContextHandlerCollection contexts = new ContextHandlerCollection();

    /** Tells the paths it was given, the firewall context it runs in and its parameters. */
    public static class EchoServlet extends HttpServlet {
        /**
         * getSession() creates a session, so session=true shows that the request arrived without a
         * cookie.
         */
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("servlet=" + getServletName() + " path=" + req.getServletPath() + " info="
                    + req.getPathInfo() + " ctx=" + NativeMethods.getCurrentContext() + " init=" + getInitParameter("i")
                    + " param=" + getServletContext().getInitParameter("p") + " user=" + req.getRemoteUser()
                    + " session=" + req.getSession().isNew());
        }
    }

    /** Knows bob (in role user) and eve (in no role), both with password "pw". */
    private static final UserRealm REALM = new UserRealm() {
        // This name appears in the WWW-Authenticate challenges.
        public String getName() {
            return "JCRealm";
        }

        public Principal getPrincipal(String username) {
            return null;
        }

        // Any username is accepted with password "pw", but only for the method "BASIC"; any other
        // method gets null.
        public Principal authenticate(final String username, Object credentials, Request request, String method) {
            if (!"pw".equals(credentials) || !"BASIC".equals(method)) {
                return null;
            }
            return new Principal() {
                public String getName() {
                    return username;
                }
            };
        }

        public boolean reauthenticate(Principal user) {
            return true;
        }

        // Only bob holds role user, so eve authenticates but is then refused with 403.
        public boolean isUserInRole(Principal user, String role, Request request) {
            return user.getName().equals("bob") && role.equals("user");
        }

        public void disassociate(Principal user) {
        }

        public Principal pushRole(Principal user, String role) {
            return user;
        }

        public Principal popRole(Principal user) {
            return user;
        }

        public void logout(Principal user) {
        }
    };

    private static WebAppDesc descriptor(String authMethod) throws Exception {
        String servlet = "<servlet><servlet-name>%s</servlet-name><servlet-class>" + EchoServlet.class.getName()
                + "</servlet-class><init-param><param-name>i</param-name><param-value>%s</param-value></init-param>"
                + "</servlet><servlet-mapping><servlet-name>%s</servlet-name><url-pattern>%s</url-pattern></servlet-mapping>";
        String xml = "<web-app version=\"2.4\">"
                + "<context-param><param-name>p</param-name><param-value>from-xml</param-value></context-param>"
                + String.format(servlet, "exact", "1", "exact", "/a/b")
                + String.format(servlet, "prefix", "2", "prefix", "/a/*")
                + String.format(servlet, "longer", "3", "longer", "/a/b/*")
                + String.format(servlet, "ext", "4", "ext", "*.do")
                + "<security-constraint><web-resource-collection><web-resource-name>s</web-resource-name>"
                + "<url-pattern>/secure/*</url-pattern></web-resource-collection>"
                + "<auth-constraint><role-name>user</role-name></auth-constraint></security-constraint>"
                + "<security-constraint><web-resource-collection><web-resource-name>c</web-resource-name>"
                + "<url-pattern>/secure/closed/*</url-pattern></web-resource-collection><auth-constraint/>"
                + "</security-constraint>"
                + "<login-config><auth-method>" + authMethod + "</auth-method></login-config>"
                + "<security-role><role-name>user</role-name></security-role></web-app>";
        return new WebAppDesc(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @BeforeAll
    static void deploy() throws Exception {
        // Set before the card-side setup calls below.
        System.setProperty("card.storage", storage.toString());
        JCSystemAccessor.instantiateJCSystemAccessor();
        ContextManager.initContextManager();
        // The contexts' resource path /eeprom/app resolves to this directory, as the page served
        // at /app/index.html shows.
        Files.createDirectories(storage.resolve("eeprom/app/WEB-INF"));
        Files.write(storage.resolve("eeprom/app/WEB-INF/web.xml"), "<web-app/>".getBytes("UTF-8"));
        Files.write(storage.resolve("eeprom/app/index.html"), "<p>hi</p>".getBytes("UTF-8"));
        Vector<UserRealm> realms = new Vector<UserRealm>();
        realms.addElement(REALM);
        java.util.Hashtable<String, String> params = new java.util.Hashtable<String, String>();
        params.put("p", "from-instance");
        for (String name : new String[] {"app", "dig"}) {
            // The 3 is the firewall context the servlets run in, printed as ctx=3; only "app" gets
            // instance parameters, so "dig" falls back to the descriptor's value.
            ContextHandler context = new ContextHandler("///" + name, "/eeprom/app", null, name.equals("app") ? params : null,
                    descriptor(name.equals("app") ? "BASIC" : "DIGEST"), realms, 3, 1);
            contexts.addHandler(context);
            // Each context is added to the collection before it is started.
            context.start();
        }
    }

    private static String get(String path, String... headers) throws Exception {
        // Each extra header must end in CRLF; the final CRLF closes the head.
        return MemoryEndPoint.serve(contexts, "GET " + path + " HTTP/1.1\r\nHost: card\r\n" + String.join("", headers) + "\r\n");
    }

    private static String basic(String userPass) {
        return "Authorization: Basic " + Base64.getEncoder().encodeToString(userPass.getBytes()) + "\r\n";
    }

    @Test
    void deployedApplicationServesItsServletsAndFilesInItsContext() throws Exception {
        String response = get("/app/a/b/c");
        assertTrue(response.startsWith("HTTP/1.1 200 "), response);
        assertTrue(response.endsWith("servlet=longer path=/a/b info=/c ctx=3 init=3 param=from-instance user=null session=true"), response);
        assertTrue(response.contains("Set-Cookie: JSESSIONID="), response);
        // The session cookie's path is the context path.
        assertTrue(response.contains("; Path=/app; HttpOnly\r\n"), response);
        // Once the request returns, the thread is back in context 0.
        assertEquals(0, NativeMethods.getCurrentContext());

        // An exact match beats a prefix.
        assertTrue(get("/app/a/b").endsWith("servlet=exact path=/a/b info=null ctx=3 init=1 param=from-instance user=null session=true"));
        assertTrue(get("/app/a").contains("servlet=prefix path=/a info=null"));
        // A prefix match beats an extension match.
        assertTrue(get("/app/a/x.do").contains("servlet=prefix path=/a info=/x.do"));
        assertTrue(get("/app/x.do").contains("servlet=ext path=/x.do info=null"));
        assertTrue(get("/dig/x.do").contains("param=from-xml"));

        String file = get("/app/index.html");
        assertTrue(file.contains("Content-Type: text/html\r\n") && file.endsWith("\r\n\r\n<p>hi</p>"), file);
        // A directory is served through its index page, and at 511 a context path without its
        // slash is redirected using the Host name.
        assertTrue(get("/app/").endsWith("<p>hi</p>"));
        assertTrue(get("/app").contains("\r\nLocation: http://card/app/\r\n"));
        // Files under WEB-INF are not served.
        assertTrue(get("/app/WEB-INF/web.xml").startsWith("HTTP/1.1 404 "));
        assertTrue(get("/app/missing.txt").startsWith("HTTP/1.1 404 "));
        // A path that no context claims gets 404.
        assertTrue(get("/nothing/x.do").startsWith("HTTP/1.1 404 "));
    }

    @Test
    void constrainedPathsChallengeThenCheckTheUsersRole() throws Exception {
        String challenge = get("/app/secure/x.do");
        assertTrue(challenge.startsWith("HTTP/1.1 401 "), challenge);
        assertTrue(challenge.contains("\r\nWWW-Authenticate: Basic realm=\"JCRealm\"\r\n"), challenge);
        // A wrong password brings the challenge back, while a user not in the role gets 403 at
        // 524.
        assertTrue(get("/app/secure/x.do", basic("bob:bad")).startsWith("HTTP/1.1 401 "));
        assertTrue(get("/app/secure/x.do", basic("bob:pw")).endsWith("user=bob session=true"));
        assertTrue(get("/app/secure/x.do", basic("eve:pw")).startsWith("HTTP/1.1 403 "));
        // The empty auth-constraint refuses even bob.
        assertTrue(get("/app/secure/closed/x.do", basic("bob:pw")).startsWith("HTTP/1.1 403 "));
        assertTrue(get("/app/open/x.do").startsWith("HTTP/1.1 200 "));

        String digest = get("/dig/secure/x.do");
        assertTrue(digest.startsWith("HTTP/1.1 401 "), digest);
        assertTrue(digest.contains("WWW-Authenticate: Digest realm=\"JCRealm\", domain=\"/dig\", nonce=\""), digest);
        // A request with no credentials gets a fresh challenge, not a stale one.
        assertFalse(digest.contains("stale"), digest);
    }
}
