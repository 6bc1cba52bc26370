/*
 * Reads a line-based descriptor made of "Name: value" lines, where a line starting with a space
 * continues the previous one, a line starting with "#" is a comment and a blank line ends a
 * section. All reader state is static, so only one file can be read at a time: startNewFile resets
 * everything, startReadNewSection clears the section flag, and readAttribute is called again and
 * again with the same lastLine buffer, which carries a line read ahead into the next call. Also
 * provides the helper that throws FormatErrorException and a comma-list splitter.
 */
package com.sun.javacard.cm.impl.jcrd;

import com.sun.javacard.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class Util {
    public final static int ATTRIBUTE_READ_OK = 0;
    public final static int SECTION_END_REACHED = -1;
    // This becomes true when a blank line is found.


    private static boolean sectionEndReached = false;
    /**
     * Set once the reader returns no more lines; public so callers can end their loops.
     */
    public static boolean fileEndReached = false;
    private static int lineNumber = 0;
    /**
     * The last line read, or null once input is used up.
     */
    private static String line;

    public static void startNewFile(){

        fileEndReached = false;
        sectionEndReached = false;
        lineNumber = 0;
        line = null;
    }

    public static void startReadNewSection() {
        sectionEndReached = false;

    }

    public static boolean atSectionEnd() {
        return sectionEndReached;
    }



    /**
     * One attribute (name and value) will be read from the reader.
     * -1 is returned if the blank line reached or section end reached
     */

    public static int readAttribute(
            BufferedReader br,
            StringBuffer name,
            StringBuffer value,
            StringBuffer lastLine)
        throws FormatErrorException, IOException {
        // Holds the start of the next attribute when it is read ahead, so it can be carried into
        // lastLine.
        String newLastLine = null;

        name.delete(0,name.length());
        value.delete(0, value.length());

        // After a blank line, each call returns at once with empty buffers until
        // startReadNewSection clears the flag.
        if (sectionEndReached) {
            return SECTION_END_REACHED;
        }
        int returnValue = ATTRIBUTE_READ_OK;

        // Builds one logical line in lastLine from the first "name:" line plus any continuations,
        // stopping at the next attribute, at a comment after content, or at a blank line.
        while ((line = br.readLine()) != null) {
            lineNumber++;

            if (line.length() <= 0) {
                sectionEndReached = true;
                returnValue = SECTION_END_REACHED;
                break;
            } else {
                if(line.startsWith("#")) {
                    // Comments before any content are skipped; a comment after content ends the
                    // attribute and is itself dropped.
                    if (lastLine.length() == 0) continue;
                    returnValue = Util.ATTRIBUTE_READ_OK;
                    break;
                }
                else if (line.startsWith(" ")) {
                    if (lastLine.length() == 0) {
                        Logger.debug("JCRD-ERROR: Space in the beginning of the line at " + lineNumber);
                    }
                    // Only the single leading space is removed, so "Name: ab" followed by " cd"
                    // gives the value "abcd".
                    lastLine.append(line.substring(1));
                } else {
                    // A line with no colon, or one that starts with a colon, is a format error.
                    if (line.indexOf(":") <= 0) {
                        fatalError("4086", Integer.toString(lineNumber));
                    } else if (lastLine.length() == 0) {
                        lastLine.append(line);
                    } else {
                        newLastLine = line;
                        returnValue = ATTRIBUTE_READ_OK;
                        break;
                    }
                }
            }
        }

        // Splits at the first colon: the value is trimmed and the name is not, so
        // "Web-Context-Path: /app" gives the name "Web-Context-Path" and the value "/app".
        if (lastLine.length() > 0) {
            if((!lastLine.toString().equals("null")) &&
                    (!lastLine.toString().startsWith("#"))&&
                    (lastLine.toString().indexOf(':') != -1)){
                name.append( getName(lastLine.toString()));
                value.append(getValue(lastLine.toString()));
                lastLine.delete(0,lastLine.length());
                if (newLastLine != null) {
                    lastLine.append(newLastLine);
                }
            }
        }


        // After a blank line, any further blank and comment lines are skipped. The next section's
        // first line is then kept in lastLine for the next section's first read.
        if (sectionEndReached) {
            // If the file ends here, lastLine stays empty and line is null, so fileEndReached is
            // set below.
            do {
                if((line = br.readLine()) == null)
                    break;
            } while(line.length() <= 0 || line.startsWith("#"));
            if (line != null) {
                lastLine.append(line);
            }
        }

        if (line == null) {
            fileEndReached = true;
        }
        return returnValue;
    }

    private static String getName(String line)
            throws FormatErrorException
    {
        int index = line.indexOf(':');
        if (index == -1) fatalError("4087", "");
        return line.substring(0, index);
    }


    private static String getValue(String line)
        throws FormatErrorException
    {
        int index = line.indexOf(':');
        if (index == -1) fatalError("4087", "");
        return line.substring(index + 1).trim();
    }

    /**
     * Never returns normally, so callers need no return or else branch after calling it.
     */
    static void fatalError(String errorCode, String errorLoc)
        throws  FormatErrorException
    {
        throw new FormatErrorException(errorCode, errorLoc);
    }


     /**
      * Splits only on commas and trims each piece, so spaces inside an entry are kept; an empty
      * string gives an empty vector.
      */
     public static Vector<String> getStringVector(String list) {

        Vector<String> strings = new Vector<String>();
        StringTokenizer tokenizer = new StringTokenizer(list, ",");
        while (tokenizer.hasMoreTokens()) {
            strings.addElement(tokenizer.nextToken().trim());
        }
        return strings;
    }
}
