/*
 * Starts one card for all tests and installs two bundles from the same descriptor: "/web" with
 * FORM login and "/basic" with BASIC. Requests go over real sockets to the card's HTTP port. The
 * firewall id of /web's application group is saved so that output can be tied to its context. A
 * session is carried between requests by copying its JSESSIONID cookie into a Cookie header.
 */
package org.mortbay.jetty;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.cm.impl.ApplicationBundleImpl;
import com.sun.javacard.spi.cardmgmt.Application;

import java.net.Socket;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testdata.TestCard;

/**
 * A web application installed on a running card as the card manager does, and HTTP requests to
 * it: its filters, listeners, error pages, locale encodings and logins.
 */
@Timeout(60)
class WebApplicationTest {

    /**
     * The firewall id of the /web group; the servlet and the filters print it after "ctx=" and
     * after '@'.
     */
    private static int context;

    private static Application install(String path, String authMethod) throws Exception {
        String tag = "<filter-class>testdata.web.WebApp$Tag</filter-class>";
        String echo = "<servlet-class>testdata.web.WebApp$Echo</servlet-class></servlet>";
        String xml = "<web-app version=\"2.4\"><filter><filter-name>name</filter-name>" + tag + "</filter>"
                + "<filter><filter-name>url</filter-name>" + tag
                + "<init-param><param-name>mark</param-name><param-value>!</param-value></init-param></filter>"
                + "<filter-mapping><filter-name>url</filter-name><url-pattern>/echo/*</url-pattern></filter-mapping>"
                + "<filter-mapping><filter-name>name</filter-name><servlet-name>echo</servlet-name></filter-mapping>"
                + "<listener><listener-class>testdata.web.WebApp$Listen</listener-class></listener>"
                + "<servlet><servlet-name>echo</servlet-name>" + echo + "<servlet><servlet-name>error</servlet-name>" + echo
                + "<servlet-mapping><servlet-name>echo</servlet-name><url-pattern>/echo/*</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>echo</servlet-name><url-pattern>/secure/*</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>error</servlet-name><url-pattern>/error</url-pattern></servlet-mapping>"
                + "<error-page><error-code>404</error-code><location>/404.html</location></error-page>"
                + "<error-page><exception-type>java.lang.RuntimeException</exception-type><location>/error</location>"
                + "</error-page><locale-encoding-mapping-list><locale-encoding-mapping><locale>ja</locale>"
                + "<encoding>Shift_JIS</encoding></locale-encoding-mapping></locale-encoding-mapping-list>"
                + "<security-constraint><web-resource-collection><web-resource-name>s</web-resource-name>"
                + "<url-pattern>/secure/*</url-pattern></web-resource-collection>"
                + "<auth-constraint><role-name>user</role-name></auth-constraint></security-constraint>"
                + "<login-config><auth-method>" + authMethod + "</auth-method><form-login-config>"
                + "<form-login-page>/login.html</form-login-page><form-error-page>/bad.html</form-error-page>"
                + "</form-login-config></login-config><security-role><role-name>user</role-name></security-role>"
                + "</web-app>";
        // Maps role user to two authenticator URIs, one for owner with a password and one for
        // guest with a PIN; the BASIC test uses both.
        String roles = "User-Role-List: user\nuser-Mapped-To-Auth-URI: sio:///standard/auth/user/session/owner/password,"
                + " sio:///standard/auth/user/session/guest/pin\n";
        // The path starts with '/', so the application URI becomes "///web" or "///basic".
        return TestCard.installWeb(TestCard.webBundle(path, roles, xml,
                new String[] {"WebApp$Echo", "WebApp$Tag", "WebApp$Listen"}, "login.html", "<p>login</p>",
                "bad.html", "<p>bad</p>", "404.html", "<p>missing</p>"), "//" + path);
    }

    @BeforeAll
    static void startCardWithWebApplications() throws Exception {
        TestCard.start(TestCard.storage(), TestCard.freePort(), 1, 0);
        context = ((ApplicationBundleImpl) install("/web", "FORM").getApplicationGroup()).getFirewallId();
        install("/basic", "BASIC");
    }

    private static String http(String method, String path, String headers, String body) throws Exception {
        return TestCard.http(new Socket("localhost", TestCard.httpPort()), method, path, headers, body);
    }

    private static String get(String path, String headers) throws Exception {
        return http("GET", path, headers, null);
    }

    /**
     * Keeps "JSESSIONID=<id>" up to the ';' after it and turns it into a Cookie header line; a
     * response without the cookie makes substring throw.
     */
    private static String cookie(String response) {
        int at = response.indexOf("JSESSIONID=");
        return "Cookie: " + response.substring(at, response.indexOf(';', at)) + "\r\n";
    }

    @Test
    void filtersRunInTheOrderOfTheirMappingsOnThePathsTheyMap() throws Exception {
        // "url" runs first although "name" is declared first, because its mapping comes first;
        // each filter adds its name, any mark and its context.
        assertTrue(get("/web/echo/x", "").contains("echo ctx=" + context + " filters=url!@" + context + ",name@" + context));
        // /error matches neither filter mapping, so no filter runs.
        assertTrue(get("/web/error", "").contains("error ctx=" + context + " filters=null"));
    }

    @Test
    void listenersHearOfTheContextAndOfSessions() throws Exception {
        String created = get("/web/echo/x?session", "");
        assertTrue(created.contains("started=@" + context + " created=@" + context), created);
        String id = cookie(created);
        // "Cookie: JSESSIONID=" is 19 characters, and the trailing CRLF is 2, so the substring is
        // the bare session id that the listener reports as ended.
        assertTrue(get("/web/echo/x?invalidate", id).contains(" ended=" + id.substring(19, id.length() - 2) + " "));

        // Deleting the application stops its context, and the listener records the context path in
        // a system property.
        install("/gone", "BASIC").delete();
        assertEquals("/gone", System.getProperty("testdata.web.destroyed"));
    }

    @Test
    void errorPagesAnswerTheirCodeAndExceptionType() throws Exception {
        String missing = get("/web/missing.html", "");
        // The 404 is answered with the page mapped to that code.
        assertTrue(missing.startsWith("HTTP/1.1 404 ") && missing.endsWith("<p>missing</p>"), missing);
        String failed = get("/web/echo/x?fail", "");
        assertTrue(failed.startsWith("HTTP/1.1 500 "), failed);
        // IllegalStateException is a RuntimeException, so the exception-type mapping sends it to
        // /error, which reports status 500 and the class.
        assertTrue(failed.endsWith("error=500 class java.lang.IllegalStateException"), failed);
    }

    @Test
    void setLocaleTakesTheCharsetOfTheLocaleEncodingMapping() throws Exception {
        // setLocale("ja") picks the charset from the locale-encoding mapping.
        assertTrue(get("/web/echo/x?locale=ja", "").contains("\r\nContent-Type: text/plain; charset=Shift_JIS\r\n"));
    }

    @Test
    void formLoginSendsToTheLoginPageThenBackToTheSavedPage() throws Exception {
        String challenge = get("/web/secure/x", "");
        assertTrue(challenge.startsWith("HTTP/1.1 302 "), challenge);
        // The login redirect carries no port, while the redirect back to the saved page carries
        // ":80".
        assertTrue(challenge.contains("\r\nLocation: http://localhost/web/login.html\r\n"), challenge);
        // The challenge created the session that holds the saved request, so every later request
        // must send this cookie.
        String session = cookie(challenge);
        assertTrue(get("/web/login.html", session).endsWith("<p>login</p>"));
        String login = http("POST", "/web/j_security_check", session + "Content-Type: application/x-www-form-urlencoded\r\n",
                "j_username=owner&j_password=password");
        assertTrue(login.contains("\r\nLocation: http://localhost:80/web/secure/x\r\n"), login);
        String page = get("/web/secure/x?session", session);
        assertTrue(page.startsWith("HTTP/1.1 200 "), page);
        // The session is the one made at the challenge, so it is not new and now carries the user
        // owner.
        assertTrue(page.contains("created=@" + context + " ended=null user=owner"), page);
    }

    @Test
    void badFormCredentialsGetTheFormErrorPage() throws Exception {
        String session = cookie(get("/web/secure/x", ""));
        String login = http("POST", "/web/j_security_check", session + "Content-Type: application/x-www-form-urlencoded\r\n",
                "j_username=owner&j_password=wrong");
        assertTrue(login.contains("\r\nLocation: http://localhost/web/bad.html\r\n"), login);
        // After a failed login the session is still unauthenticated, so the page redirects to the
        // login page again.
        assertTrue(get("/web/secure/x", session).contains("/web/login.html\r\n"));
    }

    @Test
    void theShippedUserAuthenticatorsLogTheirUsersIn() throws Exception {
        assertTrue(get("/basic/secure/x", "").startsWith("HTTP/1.1 401 "));
        String owner = get("/basic/secure/x", basic("owner:password"));
        assertTrue(owner.startsWith("HTTP/1.1 200 ") && owner.contains("user=owner"), owner);
        assertTrue(get("/basic/secure/x", basic("guest:1234")).contains("user=guest"));
        // Each user is checked by its own authenticator, so guest is refused with owner's
        // password.
        assertTrue(get("/basic/secure/x", basic("guest:password")).startsWith("HTTP/1.1 401 "));
    }

    @Test
    void aWebApplicationThatFailsToStartIsNotKept() throws Exception {
        // The listener names a servlet class, and the test expects the start to fail with it.
        byte[] jar = TestCard.webBundle("/broken", "", "<web-app version=\"2.4\"><listener><listener-class>"
                + "testdata.web.WebApp$Echo</listener-class></listener></web-app>", new String[] {"WebApp$Echo"});
        assertThrows(RuntimeException.class, () -> TestCard.installWeb(jar, "///broken"));
        // After the failure, nothing is registered under the URI.
        assertNull(Application.lookup("///broken"));
    }

    private static String basic(String userPass) {
        return "Authorization: Basic " + Base64.getEncoder().encodeToString(userPass.getBytes()) + "\r\n";
    }
}
