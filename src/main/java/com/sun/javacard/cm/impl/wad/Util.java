/*
 * Copies the first child of each element with the given name under node, cast to String, onto the
 * end of the caller's Vector in document order; the list is appended to and never cleared.
 */
package com.sun.javacard.cm.impl.wad;

import java.util.Iterator;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import org.mortbay.xml.XmlParser;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class Util {
    static void setStrings(XmlParser.Node node, String element, Vector<String> list) {
        Iterator itr = node.iterator(element);
        XmlParser.Node subNode = null;
        String value = null;
        while ( itr.hasNext() ) {
            subNode = (XmlParser.Node)itr.next();
            
            value = (String)subNode.get(0);
        list.addElement(value);        
        }
    }
}
