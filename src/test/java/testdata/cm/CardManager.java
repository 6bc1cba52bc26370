package testdata.cm;

import com.sun.javacard.cm.impl.RomizedBundle;
import com.sun.javacard.jcre.Card;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.spi.cardmgmt.ApplicationGroup;
import com.sun.javacard.spi.security.ProtectionDomain;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test card manager, at /cardmanager: takes the list of ROM bundles when it starts. A POST
 * creates an instance of the applet <code>aid</code> of the ROM bundle <code>bundle</code> at
 * <code>uri</code>; a DELETE deletes the instance at <code>uri</code>. Each answers the outcome.
 */
public class CardManager extends HttpServlet {

    private Vector<RomizedBundle> romBundles;

    public void init() {
        romBundles = Card.getRomizedBundles();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String uri = req.getParameter("uri");
        for (RomizedBundle b : romBundles) {
            if (b.bundleName.equals(req.getParameter("bundle"))) {
                ApplicationGroup group = b.appBundle;
                group.init(ProtectionDomain.createProtectionDomain(uri,
                        ProtectionDomain.DEFAULT_EXTENDED_DOMAIN_ALIAS), null, null);
                resp.getWriter().print(group.newApplication("", req.getParameter("aid"), uri, null, null).getAppURI());
            }
        }
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print(Application.lookup(req.getParameter("uri")).delete());
    }
}
