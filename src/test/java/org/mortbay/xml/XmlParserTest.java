/*
 * Parses a small web descriptor from a string and checks the resulting Node tree. The tree mixes
 * whitespace strings with element children, supports lookup by tag and extracts text with or
 * without markup. Malformed input must raise SAXException. The DTD address is a loopback port, so
 * the parse passes only if the DTD is not fetched.
 */
package org.mortbay.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.jaxp.org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class XmlParserTest {

    /**
     * The text is encoded as UTF-8 bytes and read from a stream.
     */
    private static XmlParser.Node parse(String xml) throws Exception {
        return new XmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    void aDescriptorBecomesATreeOfTextAndElementsWithoutFetchingItsDtd() throws Exception {
        // the DTD lies where nothing answers: reading it would fail the parse
        XmlParser.Node root = parse("<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE web-app PUBLIC \"-//x//DTD x//EN\" \"http://127.0.0.1:1/x.dtd\">\n"
                + "<web-app version=\"2.4\">\n <role-name category=\"USER\"> admin </role-name>\n"
                + " <role-name/>\n <servlet><servlet-name> s1 </servlet-name>"
                + "<init-param>a<b>c</b></init-param></servlet>\n</web-app>");
        assertEquals("web-app", root.getTag());
        assertEquals("2.4", root.getAttribute("version"));
        assertNull(root.getAttribute("id"));

        int elements = 0;
        // Iterating a node yields both text strings and child Nodes; here every string is
        // whitespace between elements.
        for (Object o : root) {
            if (o instanceof XmlParser.Node) {
                elements++;
            } else {
                assertEquals("", ((String) o).trim());
            }
        }
        // Three elements: the two role-name children and the servlet.
        assertEquals(3, elements);

        Iterator<XmlParser.Node> roles = root.iterator("role-name");
        XmlParser.Node admin = roles.next();
        assertEquals("USER", admin.getAttribute("category"));
        // Text content comes back untrimmed.
        assertEquals(" admin ", admin.get(0));
        // The empty element has no children at all, not even an empty string.
        assertEquals(0, roles.next().size());
        assertFalse(roles.hasNext());

        XmlParser.Node servlet = root.get("servlet");
        // With these flags " s1 " comes back trimmed, and a missing child gives null.
        assertEquals("s1", servlet.getString("servlet-name", false, true));
        assertNull(servlet.getString("servlet-class", false, true));
        // Without tags only the text survives ("a" + "c"); with tags the nested element's markup
        // is kept.
        assertEquals("ac", servlet.get("init-param").toString(false, false));
        assertEquals("a<b>c</b>", servlet.get("init-param").toString(true, false));
        // get returns null when no child has that tag.
        assertNull(root.get("servlet-mapping"));
    }

    @Test
    void aDocumentThatIsNotWellFormedIsRefused() {
        assertThrows(SAXException.class, () -> parse("<web-app><servlet></web-app>"));
    }
}
