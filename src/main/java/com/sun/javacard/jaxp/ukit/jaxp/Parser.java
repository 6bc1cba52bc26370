package com.sun.javacard.jaxp.ukit.jaxp;

import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * The card's SAX parser: a non-validating, namespace-unaware parser that reads a descriptor from a
 * stream and reports it to a handler. External DTDs are never fetched, so a DOCTYPE line does not
 * reach the network.
 */
public final class Parser {

    /**
     * Shared by every context that parses, so it is made a runtime entry point once.
     */
    private static SAXParserFactory factory;

    private Parser() {
    }

    /**
     * Creates the shared factory and marks it as a runtime entry point, so applications in any
     * context can parse through it.
     */
    public static synchronized void prepareParserForFirewallOps() {
        if (factory == null) {
            factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            NativeMethods.setJCREentry(factory, false);
        }
    }

    /**
     * Parses the whole stream, reporting elements and text to handler.
     */
    public static void parse(InputStream is, DefaultHandler handler)
            throws IOException, org.xml.sax.SAXException {
        if (factory == null) {
            prepareParserForFirewallOps();
        }
        try {
            javax.xml.parsers.SAXParser parser = factory.newSAXParser();
            parser.getXMLReader().setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.parse(is, handler);
        } catch (ParserConfigurationException e) {
            throw new org.xml.sax.SAXException(e);
        }
    }

}
