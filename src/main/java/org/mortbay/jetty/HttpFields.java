package org.mortbay.jetty;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.http.Cookie;

import org.mortbay.io.Buffer;
import org.mortbay.io.ByteArrayBuffer;

/**
 * The header fields of a request or a response, kept in the order they were added. Names compare
 * without regard to case; a name may have several values.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class HttpFields
{
    /** RFC 1123, the form this server writes. */
    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    private static final String RFC850_FORMAT = "EEEE, dd-MMM-yy HH:mm:ss 'GMT'";
    private static final String ASCTIME_FORMAT = "EEE MMM d HH:mm:ss yyyy";

    /** Name and value pairs, two entries each. */
    private Vector<String> fields = new Vector<String>();

    private static SimpleDateFormat dateFormat(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * @return index of the first field with the name, or -1
     */
    private int indexOf(String name, int from)
    {
        for (int i = from; i < fields.size(); i += 2)
        {
            if (fields.elementAt(i).equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public boolean containsKey(String name)
    {
        return indexOf(name, 0) >= 0;
    }

    public boolean containsKey(Buffer name)
    {
        return containsKey(name.toString());
    }

    /**
     * @return the first value of the field, or null when it is absent
     */
    public String getStringField(String name)
    {
        int i = indexOf(name, 0);
        return i < 0 ? null : fields.elementAt(i + 1);
    }

    public String getStringField(Buffer name)
    {
        return getStringField(name.toString());
    }

    public Buffer get(Buffer name)
    {
        String value = getStringField(name);
        return value == null ? null : new ByteArrayBuffer(value);
    }

    /**
     * @return the first value as a number, or -1 when the field is absent
     * @throws NumberFormatException if the value is not a number
     */
    public long getLongField(String name) throws NumberFormatException
    {
        String value = getStringField(name);
        return value == null ? -1L : Long.parseLong(value.trim());
    }

    public long getLongField(Buffer name) throws NumberFormatException
    {
        return getLongField(name.toString());
    }

    /**
     * The form is told by its punctuation: only an asctime date has no comma, only an RFC 850
     * one has dashes before its time. Text after the date, such as "; length=12", is ignored.
     *
     * @return the first value as milliseconds since the epoch, or -1 when the field is absent
     * @throws IllegalArgumentException if the value is not an HTTP date
     */
    public long getDateField(String name)
    {
        String value = getStringField(name);
        if (value == null)
            return -1;
        int time = value.indexOf(':');
        String format = value.indexOf(',') < 0 ? ASCTIME_FORMAT
            : value.lastIndexOf('-', time) >= 0 ? RFC850_FORMAT : DATE_FORMAT;
        Date date = dateFormat(format).parse(value.trim(), new ParsePosition(0));
        if (date == null)
            throw new IllegalArgumentException(name + " is not an HTTP date: " + value);
        return date.getTime();
    }

    /**
     * @return every value of the field, or null when it is absent
     */
    public Enumeration<String> getValues(String name)
    {
        Vector<String> values = null;
        for (int i = indexOf(name, 0); i >= 0; i = indexOf(name, i + 2))
        {
            if (values == null)
                values = new Vector<String>();
            values.addElement(fields.elementAt(i + 1));
        }
        return values == null ? null : values.elements();
    }

    public Enumeration<String> getValues(Buffer name)
    {
        return getValues(name.toString());
    }

    /**
     * Every value of the field split at any of the separators, trimmed, with empty parts dropped;
     * null when the field is absent.
     */
    public Enumeration<String> getValues(String name, String separators)
    {
        Enumeration<String> e = getValues(name);
        if (e == null)
            return null;
        Vector<String> values = new Vector<String>();
        while (e.hasMoreElements())
        {
            StringTokenizer tok = new StringTokenizer(e.nextElement(), separators);
            while (tok.hasMoreTokens())
            {
                String value = tok.nextToken().trim();
                if (value.length() > 0)
                    values.addElement(value);
            }
        }
        return values.elements();
    }

    /**
     * @return each field name once, in the order first added
     */
    public Enumeration<String> getFieldNames()
    {
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < fields.size(); i += 2)
        {
            String name = fields.elementAt(i);
            if (indexOf(name, 0) == i)
                names.addElement(name);
        }
        return names.elements();
    }

    public void remove(String name)
    {
        for (int i = indexOf(name, 0); i >= 0; i = indexOf(name, i))
        {
            fields.removeElementAt(i);
            fields.removeElementAt(i);
        }
    }

    public void remove(Buffer name)
    {
        remove(name.toString());
    }

    /**
     * Replaces every value of the field with this one; a null value removes the field.
     */
    public void put(String name, String value)
    {
        remove(name);
        if (value != null)
            add(name, value);
    }

    public void put(Buffer name, String value)
    {
        put(name.toString(), value);
    }

    public void put(Buffer name, Buffer value)
    {
        put(name.toString(), value == null ? null : value.toString());
    }

    /**
     * Puts a whole header line, "Name: value".
     *
     * @throws IllegalArgumentException if the line has no ':'
     */
    public void put(Buffer field)
    {
        String line = field.toString();
        int colon = line.indexOf(':');
        if (colon <= 0)
            throw new IllegalArgumentException(line);
        put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    /**
     * Adds a value after the ones the field already has.
     *
     * @throws IllegalArgumentException if the value is null
     */
    public void add(String name, String value) throws IllegalArgumentException
    {
        if (value == null)
            throw new IllegalArgumentException("no value for " + name);
        fields.addElement(name);
        fields.addElement(value);
    }

    public void add(Buffer name, Buffer value) throws IllegalArgumentException
    {
        add(name.toString(), value == null ? null : value.toString());
    }

    public void putLongField(String name, long value)
    {
        put(name, Long.toString(value));
    }

    public void addLongField(String name, long value)
    {
        add(name, Long.toString(value));
    }

    public void addLongField(Buffer name, long value)
    {
        addLongField(name.toString(), value);
    }

    public void putDateField(String name, long date)
    {
        put(name, dateFormat(DATE_FORMAT).format(new Date(date)));
    }

    public void addDateField(String name, long date)
    {
        add(name, dateFormat(DATE_FORMAT).format(new Date(date)));
    }

    /**
     * Adds a Set-Cookie field for the cookie. A cookie with a max age of 0 or more also gets the
     * matching Expires date, and an HttpOnlyCookie is marked HttpOnly.
     */
    public void addSetCookie(Cookie cookie)
    {
        StringBuffer buf = new StringBuffer(64);
        buf.append(cookie.getName()).append('=');
        if (cookie.getValue() != null)
            buf.append(cookie.getValue());
        if (cookie.getDomain() != null)
            buf.append("; Domain=").append(cookie.getDomain());
        if (cookie.getPath() != null)
            buf.append("; Path=").append(cookie.getPath());
        if (cookie.getMaxAge() >= 0)
        {
            buf.append("; Max-Age=").append(cookie.getMaxAge());
            buf.append("; Expires=").append(
                dateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis() + 1000L * cookie.getMaxAge())));
        }
        if (cookie.getSecure())
            buf.append("; Secure");
        if (cookie instanceof HttpOnlyCookie)
            buf.append("; HttpOnly");
        add(HttpHeaders.SET_COOKIE, buf.toString());
    }

    /**
     * Writes each field as a "Name: value" line ended by CRLF.
     */
    public void write(Writer writer) throws IOException
    {
        for (int i = 0; i < fields.size(); i += 2)
        {
            writer.write(fields.elementAt(i));
            writer.write(": ");
            writer.write(fields.elementAt(i + 1));
            writer.write("\r\n");
        }
    }

    public void clear()
    {
        fields.removeAllElements();
    }

    public void destroy()
    {
        clear();
    }

    @Override
    public String toString()
    {
        StringWriter writer = new StringWriter();
        try
        {
            write(writer);
        }
        catch (IOException e)
        {
        }
        return writer.toString();
    }

    /**
     * Orders values such as "da, en-gb;q=0.8, en;q=0.7" by their q factor, highest first; equal
     * factors keep their order, a missing factor counts as 1 and values with q=0 are left out.
     *
     * @param e the values, one entry each
     * @return the values without their parameters
     */
    public static Vector<String> qualityList(Enumeration<String> e)
    {
        Vector<String> list = new Vector<String>();
        Vector<Float> qualities = new Vector<Float>();
        while (e != null && e.hasMoreElements())
        {
            String entry = e.nextElement();
            int semi = entry.indexOf(';');
            String value = (semi < 0 ? entry : entry.substring(0, semi)).trim();
            float q = 1.0f;
            int qi = entry.indexOf("q=", semi < 0 ? entry.length() : semi);
            if (qi >= 0)
            {
                try
                {
                    int end = entry.indexOf(';', qi);
                    q = Float.parseFloat(entry.substring(qi + 2, end < 0 ? entry.length() : end).trim());
                }
                catch (NumberFormatException ex)
                {
                    q = 0.0f;
                }
            }
            if (q <= 0.0f || value.length() == 0)
                continue;
            int at = list.size();
            while (at > 0 && qualities.elementAt(at - 1).floatValue() < q)
                at--;
            list.insertElementAt(value, at);
            qualities.insertElementAt(new Float(q), at);
        }
        return list;
    }
}
