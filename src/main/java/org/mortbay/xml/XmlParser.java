package org.mortbay.xml;

import com.sun.javacard.jaxp.org.xml.sax.SAXException;
import com.sun.javacard.jaxp.ukit.jaxp.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a tree of {@link Node}s. Each node lists its content in document
 * order: text runs as Strings and child elements as Nodes.
 */
public class XmlParser {

    /**
     * Parses the whole stream and returns the document element.
     *
     * @throws SAXException if the document is not well-formed
     */
    public Node parse(InputStream is) throws IOException, SAXException {
        TreeBuilder builder = new TreeBuilder();
        try {
            Parser.parse(is, builder);
        } catch (org.xml.sax.SAXException e) {
            throw new SAXException(e.getMessage(), e);
        }
        return builder.root;
    }

    /**
     * Builds the node tree from the parser's events. Adjacent character events are joined into
     * one String before the next element starts or the current one ends.
     */
    private static class TreeBuilder extends DefaultHandler {

        Node root;

        private Node current;

        private StringBuffer text = new StringBuffer();

        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            flushText();
            Node node = new Node(current, qName, attrs);
            if (current == null) {
                root = node;
            } else {
                current.content.add(node);
            }
            current = node;
        }

        public void endElement(String uri, String localName, String qName) {
            flushText();
            current = current.parent;
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        private void flushText() {
            if (text.length() > 0) {
                if (current != null) {
                    current.content.add(text.toString());
                }
                text.setLength(0);
            }
        }
    }

    /**
     * One element: its tag, its attributes and its content.
     */
    public static class Node extends AbstractList<Object> {

        private Node parent;

        private String tag;

        private Hashtable<String, String> attributes = new Hashtable<String, String>();

        private ArrayList<Object> content = new ArrayList<Object>();

        Node(Node parent, String tag, Attributes attrs) {
            this.parent = parent;
            this.tag = tag;
            for (int i = 0; i < attrs.getLength(); i++) {
                attributes.put(attrs.getQName(i), attrs.getValue(i));
            }
        }

        public String getTag() {
            return tag;
        }

        /**
         * Returns the attribute's value, or null when the element has no such attribute.
         */
        public String getAttribute(String name) {
            return attributes.get(name);
        }

        public Object get(int i) {
            return content.get(i);
        }

        public int size() {
            return content.size();
        }

        /**
         * Returns the first child element with the given tag, or null.
         */
        public Node get(String tag) {
            for (Object o : content) {
                if (o instanceof Node && ((Node) o).tag.equals(tag)) {
                    return (Node) o;
                }
            }
            return null;
        }

        /**
         * Walks the child elements with the given tag, in document order.
         */
        public Iterator<Node> iterator(final String tag) {
            return new Iterator<Node>() {

                private int index = find(0);

                private int find(int from) {
                    for (int i = from; i < content.size(); i++) {
                        Object o = content.get(i);
                        if (o instanceof Node && ((Node) o).tag.equals(tag)) {
                            return i;
                        }
                    }
                    return -1;
                }

                public boolean hasNext() {
                    return index >= 0;
                }

                public Node next() {
                    if (index < 0) {
                        throw new NoSuchElementException();
                    }
                    Node n = (Node) content.get(index);
                    index = find(index + 1);
                    return n;
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        /**
         * Returns the content of the first child element with the given tag, as
         * {@link #toString(boolean, boolean)} gives it, or null when there is no such child.
         */
        public String getString(String tag, boolean tags, boolean trim) {
            Node node = get(tag);
            return (node == null) ? null : node.toString(tags, trim);
        }

        /**
         * Returns the element's content: with tags, the markup of the child elements is kept;
         * without, only their text. With trim, surrounding white space is dropped.
         */
        public String toString(boolean tags, boolean trim) {
            StringBuffer sb = new StringBuffer();
            appendContent(sb, tags);
            String s = sb.toString();
            return trim ? s.trim() : s;
        }

        private void appendContent(StringBuffer sb, boolean tags) {
            for (Object o : content) {
                if (o instanceof Node) {
                    Node n = (Node) o;
                    if (tags) {
                        sb.append('<').append(n.tag);
                        for (String name : n.attributes.keySet()) {
                            sb.append(' ').append(name).append("=\"")
                                    .append(n.attributes.get(name)).append('"');
                        }
                        sb.append('>');
                    }
                    n.appendContent(sb, tags);
                    if (tags) {
                        sb.append("</").append(n.tag).append('>');
                    }
                } else {
                    sb.append(o);
                }
            }
        }
    }

}
