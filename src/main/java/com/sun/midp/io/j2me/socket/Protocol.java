/*
 * Stream socket connection for the plain socket scheme and for protocols layered over it. openPrim
 * accepts a name holding only a host and port: with a host it checks connect permission outside
 * the runtime's own context and hands off to the base class, which calls connect to open the
 * native socket; without a host it opens and returns a server socket on the port. An accepted
 * client arrives through open with an existing handle and gets an accept permission check instead.
 * Every read, write, option and address query passes the stored handle to cardvm.Network, and
 * disconnect shuts down output only if closeOutputStream has not already done so.
 */
package com.sun.midp.io.j2me.socket;

import com.sun.cldc.io.Waiter;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.midp.io.HttpUrl;
import com.sun.midp.io.NetworkConnectionBase;
import com.sun.midp.io.Util;
import com.sun.midp.io.j2me.serversocket.Socket;
import com.sun.midp.main.Configuration;

import java.io.IOException;
import java.io.InterruptedIOException;
import com.sun.javacard.security.AccessController;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.io.ConnectorPermission;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

/**
 * Network connection using sockets.
 * This is the generic stream socket protocol used in both
 * the client and the server spec.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public final class Protocol extends NetworkConnectionBase implements SocketConnection {

  /**
   * Read once when the class loads; it stays 0 when the property is missing or not a number, and
   * every instance passes it to the base constructor as its buffer size.
   */
  protected static int bufferSize;
  static {
    String size =
	Configuration.getProperty("javacard.io.socket.buffersize");
    if (size != null) {
      try {
	bufferSize = Integer.parseInt(size);
      }
      catch (NumberFormatException ex) {
	// ignore and set to 0
      }
    }
  }
  private String host;
  private int port;
  private boolean outputShutdown;
  /**
   * Default port -1 and no path allowed, so a client name for this scheme must state its port.
   */
  public Protocol() {
    this("socket", -1, false);
  }
  // Used by protocols layered over sockets
  public Protocol(String protocol, int defaultPort, boolean supportsPath) {
    super(bufferSize);
    this.protocol = protocol;
    this.defaultPort = defaultPort;
    this.supportsPath = supportsPath;
  }

  /** Returns a connection to the target specified by the name parameter */
  public Connection openPrim(String name, int mode, boolean timeouts) throws IOException {
    // A name shorter than two characters makes charAt throw before this check can fail.
    if (name.charAt(0) != '/' || name.charAt(1) != '/') {
      throw new IllegalArgumentException("Protocol must start with \"" + "//" + "\"");
    }
    HttpUrl url = new HttpUrl(protocol, name);
    // Only host and port may appear, so "//host:80/x" is rejected for its path.
    if (url.path != null || url.query != null || url.fragment != null) {
      throw new IllegalArgumentException("Malformed address");
    }
    host = url.host;
    port = url.port;
    if (host != null) {
      // Client side
      if (port < 0) {
        throw new IllegalArgumentException("Missing port number");
      }
      // The runtime's own context skips the check; any other context needs permission for the URL
      // normalized with this protocol's default port and path rule.
      int	curContext = NativeMethods.getCurrentContext();
      if (curContext != PrivAccess.JCRE_CONTEXTID) {
      	AccessController.checkPermission(new ConnectorPermission(url.normalize(defaultPort, supportsPath), "connect"));
      }
    }
    else {
      // Server side
      Socket con = new Socket();
      con.open(port);
      return con;
    }
    // The base class then calls connect, which uses the host and port stored above.
    return super.openPrim(name, mode, timeouts);
  }

  /** Called by openPrim in NetworkConnectionBase to make actual connection */
  public void connect(String name, int mode, boolean timeouts) throws IOException {
    // The native open takes the host as C string bytes, and cleanup is registered only after open0
    // has set the handle it ties to this object.
    byte[] szHost = Util.toCString(host);
    open0(szHost, port);
    registerCleanup();
  }

  /** For use by ServerSocketConnectionBase when it accepts a connection */
  public void open(int handle) {
    // The handle is stored and the state set open before the check, because getAddress and getPort
    // call ensureOpen and read the peer from the handle.
    this.handle = handle;
    try {
      setStateOpen();
      if (NativeMethods.getCurrentContext() != PrivAccess.JCRE_CONTEXTID) {
        String url = protocol + "://" + getAddress() + ":" + getPort();
        AccessController.checkPermission(new ConnectorPermission(url, "accept"));
      }
    } catch (Exception e) {
      setStateClose();
      Exception error = e;
      // An IOException while reading the peer address is reported as a SecurityException; other
      // exceptions are rethrown unchanged after the handle is closed.
      if (e instanceof IOException) {
        error = new SecurityException("Unknown TCP client");
      }
      try {
        close0();
      } catch (IOException ioe) {
        // ignore
      }
      throw (RuntimeException) error;
    }
    registerCleanup();
  }

  public void reset() {
  }


  //
  // NetworkConnectionBase overrides
  //

  public void disconnect() throws IOException {
    // Skips the shutdown when closeOutputStream already issued it, so it is not sent twice.
    if (!outputShutdown) {
      shutdownOutput0();
    }
    close0();
  }

  protected int nonBufferedRead(byte[] b, int off, int len) throws IOException {
    // read0 returning 0 means no data yet, so the loop waits with Waiter.waitForIO and retries; -1
    // sets eof and any positive count is returned.
    for (;;) {
      int n;
      try {
	n = read0(b, off, len);
      } finally {
	// Being in finally, this replaces both the result and any exception from read0 once every
	// input stream has been closed during the read.
	if (iStreams == 0) {
	  throw new InterruptedIOException("Stream closed");
	}
      }
      if (n == -1) {
	eof = true;
	return -1;
      } else if (n != 0) {
	return n;
      }
      Waiter.waitForIO();
    }
  }

  public int available() throws IOException {
    // Bytes already in the buffer are reported first; the native socket is asked only when the
    // buffer is empty.
    if (count > 0) {
      return count;
    }
    return available0();
  }

  public int writeBytes(byte[] b, int off, int len) throws IOException {
    return write0(b, off, len);
  }

  protected void closeOutputStream() throws IOException {
    shutdownOutput0();
    // Set after the native shutdown so that disconnect does not shut down output a second time.
    outputShutdown = true;
    super.closeOutputStream();
  }


  //
  // SocketConnection methods
  //

  private void checkOption(byte option) throws IllegalArgumentException {
    // Only these five SocketConnection options are accepted.
    if (option != DELAY &&
        option != KEEPALIVE &&
        option != LINGER &&
        option != RCVBUF &&
        option != SNDBUF) {
      throw new IllegalArgumentException("Unsupported Socket Option");
    }
  }

  public void setSocketOption(byte option, int value)
      throws IllegalArgumentException, IOException {
    checkOption(option);
    // A negative value is rejected with the same message as an unknown option, before the open
    // state is checked.
    if (value < 0) {
      throw new IllegalArgumentException("Unsupported Socket Option");
    }
    ensureOpen();
    setSockOpt0(option, value);
  }

  public int getSocketOption(byte option)
        throws IllegalArgumentException, IOException{
    checkOption(option);
    ensureOpen();
    return getSockOpt0(option);
  }

  public String getLocalAddress() throws IOException {
    ensureOpen();
    return getHost0(true);
  }

  public int getLocalPort() throws IOException {
    ensureOpen();
    return getPort0(true);
  }

  public String getAddress() throws IOException {
    ensureOpen();
    return getHost0(false);
  }

  public int getPort() throws IOException {
    ensureOpen();
    return getPort0(false);
  }


  //
  // Native methods
  //

  private void open0(byte[] address, int portNumber) throws IOException {
    // Stores the native handle in the base class field that every other native wrapper below
    // reads.
    handle = cardvm.Network.socketOpen(address, portNumber);
  }
  private int read0(byte[] b, int off, int len) throws IOException {
    return cardvm.Network.socketRead(handle, b, off, len);
  }
  private int write0(byte[] b, int off, int len) throws IOException {
    return cardvm.Network.socketWrite(handle, b, off, len);
  }
  private int available0() throws IOException {
    return cardvm.Network.socketAvailable(handle);
  }
  private void close0() throws IOException {
    cardvm.Network.socketClose(handle);
  }
  private void registerCleanup() {
    cardvm.Network.registerCleanup(this, handle);
  }
  protected native void finalize();
  private String getHost0(boolean local) {
    return cardvm.Network.socketHost(handle, local);
  }
  private int getPort0(boolean local) {
    return cardvm.Network.socketPort(handle, local);
  }
  private int getSockOpt0(int option) {
    return cardvm.Network.getSocketOption(handle, option);
  }
  private void setSockOpt0(int option, int value) {
    cardvm.Network.setSocketOption(handle, option, value);
  }
  private void shutdownOutput0() {
    cardvm.Network.socketShutdownOutput(handle);
  }
}
