/*
 * Delegates header reads and writes to a wrapped HttpFields. Before any String, Vector or
 * enumeration is returned, it is handed to the previous context through
 * NativeMethods.transferOwnershipToPreviousContext, and enumerations are first copied into a new
 * Vector. It also resolves the request's server name and port from the request URI, then the Host
 * header, then the connection's local address, and finally the web server's host name. The result
 * is cached in serverName and port, so later calls reuse it, and getServerPort calls getServerName
 * itself when no name is cached.
 */
package org.mortbay.jetty;

import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.http.Cookie;

import org.mortbay.io.Buffer;
import org.mortbay.io.BufferUtil;

/**
 * Wraps an {@link HttpFields} and transfers ownership of the returned
 * objects to the calling context.
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public class HttpFieldsWrapper
{
	/**
	 * Every accessor below delegates to this store, so the wrapper keeps no copy of the headers.
	 */
	HttpFields httpFields;
	String ServerName;
	/**
	 * Port filled in by getServerName; zero or less means unknown and makes getServerPort look it
	 * up again.
	 */
	private int port;
    
	public HttpFieldsWrapper(HttpFields httpFields) {
		this.httpFields = httpFields;
	}
	
	
    /**
     * Numeric results are primitives, so they pass straight through with no ownership transfer.
     */
    public long getLongField(String name) throws NumberFormatException
    {
    	return httpFields.getLongField(name);
    }

    public long getLongField(Buffer name) throws NumberFormatException
    {
        return httpFields.getLongField(name);
    }


    public String getStringField(String name)
    {
    	String fieldValue = httpFields.getStringField(name);
    	return returnStringAfterTransfer(fieldValue);
    }
    
    
    public String getStringField(Buffer name)
    {
    	String fieldValue = httpFields.getStringField(name);
    	return returnStringAfterTransfer(fieldValue);
    }

    public boolean containsKey(Buffer name)
    {
        return httpFields.containsKey(name);
    }

    public boolean containsKey(String name)
    {
        return httpFields.containsKey(name);
    }
    
    public Enumeration<String> getValues(String name)
    {
    	Enumeration<String> values = httpFields.getValues(name);
    	// processEnumeration drains the wrapped enumeration, so the caller gets an enumeration
    	// over a transferred copy.
    	return processEnumeration(values);
    }
    
    public Enumeration<String> getValues(Buffer name)
    {
    	Enumeration<String> values = httpFields.getValues(name);
    	return processEnumeration(values);
    }
    
    public Enumeration<String> getValues(String name,String separators)
    {
    	Enumeration<String> values = httpFields.getValues(name, separators);
    	return processEnumeration(values);
    }
	
    public Enumeration<String> getFieldNames()
    {
    	Enumeration<String> fieldNames = httpFields.getFieldNames();
    	return processEnumeration(fieldNames);
    }
    
    public long getDateField(String name)
    {
    	return httpFields.getDateField(name);
    }
    
    /**
     * A positive cached port is returned at once. Otherwise the name is resolved first, then the
     * URI port or the connection's local port is tried. If the port is still not positive, the
     * scheme picks the default: "HTTPS" with port 0 gives 443, and any other scheme gives 80.
     */
    public int getServerPort(HttpURI uri, HttpConnection httpConnection, String scheme) 
	{
		if (port<=0)
        {
            if (serverName==null)
                getServerName(uri, httpConnection);
            
            if (port<=0)
            {
                // The URI's port is used only when both a name and a URI exist; otherwise the
                // connection's local port is read.
                if(serverName!=null && uri!=null)
                    this.port=uri.getPort();
                else
                {
                    this.port=httpConnection.getLocalPort();
                }
            }
        }
        if (port<=0)
        {
            if (scheme.equalsIgnoreCase("https"))
                return 443;
            return 80;
        }
		return port;
	}
    
    /**
     * The first non-null source wins and is cached. uri is dereferenced whenever no name is
     * cached, so it must be non-null on the first call.
     */
    public String getServerName(HttpURI uri, HttpConnection httpConnection) 
	{
		if (this.serverName != null)
        {
            return returnStringAfterTransfer(this.serverName);
        }

        // Look at the request line
        this.serverName = uri.getHost();
        this.port = uri.getPort();

        if (this.serverName!=null)
        {
        	return returnStringAfterTransfer(this.serverName);
        }

        // Return host from header field
        Buffer hostPort = httpFields.get(HttpHeaders.HOST_BUFFER);
        if (hostPort!=null)
        {
            int i=hostPort.length();
            // Scans backwards for the last ':' to split the port off the end. For "myhost:8080"
            // (length 11) the colon is at index 6, giving name "myhost" and port 8080 from the
            // four trailing bytes.
            while (i-->0)
            {
                if (hostPort.peek(hostPort.getReadIndex()+i)==':')
                {
                    this.serverName=hostPort.peek(hostPort.getReadIndex(), i).toString();
                    this.port=BufferUtil.toInt(hostPort.peek(hostPort.getReadIndex()+i+1,hostPort.length()-i-1));
                    return returnStringAfterTransfer(this.serverName);
                }
            }
            
            // With no colon, the whole header value becomes the name and port 0 marks the port as
            // unknown for getServerPort.
            if (this.serverName==null || this.port<0)
            {    
                this.serverName=hostPort.toString();
                this.port=0;
            }
            return returnStringAfterTransfer(this.serverName);
        }
        
        // Return host from connection
        if (httpConnection != null)
        {
            this.serverName=getLocalName(httpConnection);
            this.port=getLocalPort(httpConnection);

            if (this.serverName!=null && !"0.0.0.0".equals(this.serverName))
            {
            	return returnStringAfterTransfer(this.serverName);
            }              
        }

        // Return the local host
        this.serverName=WebServer.getWebServer().getHostName();
        return returnStringAfterTransfer(this.serverName);
	}
    
    /**
     * Package-private, so a subclass in the same package can replace the connection lookups
     * getServerName relies on.
     */
    String getLocalName(HttpConnection httpConnection) {
		return httpConnection.getLocalName();
	}

    int getLocalPort(HttpConnection httpConnection) {
    	return httpConnection.getLocalPort();
	}
    
    int portNumber = -1;
    String serverName = null;
    
    public Buffer get(Buffer name)
    {
    	return httpFields.get(name);
    }
    
    public void remove(String name) 
    {
    	httpFields.remove(name);
    }
    
    public void remove(Buffer name)
    {
    	httpFields.remove(name);
    }
    
    public void put(String name, String value)
    {
    	httpFields.put(name, value);
    }
    
    public void put(Buffer name, String value)
    {
    	httpFields.put(name, value);
    }
    
    public void put(Buffer name, Buffer value)
    {
    	httpFields.put(name, value);
    }
    
    public void put(Buffer buffer)
    {
    	httpFields.put(buffer);
    }
    
    public void add(String name, String value) throws IllegalArgumentException
    {
    	httpFields.add(name, value);
    }
    
    public void add(Buffer name, Buffer value) throws IllegalArgumentException
    {
    	httpFields.add(name, value);
    }
    
    public void putLongField(String name, long value)
    {
    	httpFields.putLongField(name, value);
    }
    
    public void addLongField(String name, long value)
    {
    	httpFields.addLongField(name, value);
    }
    
    public void addLongField(Buffer name, long value)
    {
    	httpFields.addLongField(name, value);
    }
    
    public void putDateField(String name, long date)
    {
    	httpFields.putDateField(name, date);
    }
    
    public void addDateField(String name, long date) {
		httpFields.addDateField(name, date);
	}
    
    public void addSetCookie(Cookie cookie) 
    {
        httpFields.addSetCookie(cookie);
    }
    
    public void write(Writer writer) throws IOException
    {
    	httpFields.write(writer);
    }
    
    public void clear()
    {
    	httpFields.clear();
    }
    
    public void destroy() 
    {
    	httpFields.destroy();
    }

    @Override
	public String toString()
    {
    	String str = httpFields.toString();
    	return returnStringAfterTransfer(str);
    }
    
    /** Parse a qualified ("q=....") value.
     * @param e An enumeration of entries carrying q values.
     * @return list of value String ordered according to the q factor, without q factor
     */
    public Vector<String> qualityList(Enumeration<String> e)
    {
    	// The sorted Vector comes from HttpFields and is transferred as a single object before it
    	// is returned.
    	Vector<String> list = HttpFields.qualityList(e);
    	giveObjectToCallingContext(list) ;
    	return list;
    }
    
    
    
    /**
     * A null input gives null, and an empty one gives an empty enumeration.
     */
    private Enumeration<String> processEnumeration(Enumeration<String> e){
    	Vector<String> values = new Vector<String>() ;
    	
    	if(e != null){
	    	while(e.hasMoreElements()){
	    		values.addElement(e.nextElement());
	    	}
	    	
	    	// Transfer the ownership of the values to calling context
	    	giveObjectToCallingContext(values) ;
	    	
	    	return values.elements();
    	}
    	else {
    		return null;
    	}
    }
    
    private String returnStringAfterTransfer(String str){
    	// Transfer the ownership of the values to calling context
    	giveObjectToCallingContext(str) ;
    	return str;
    }
    
    /**
     * Null is skipped, so missing header values pass through unchanged.
     */
    private void giveObjectToCallingContext(Object obj){
    	if(obj != null)
    		NativeMethods.transferOwnershipToPreviousContext(obj);
    }
    
}
