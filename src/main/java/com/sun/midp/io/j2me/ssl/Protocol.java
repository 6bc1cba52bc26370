/*
 * SSL/TLS connection built over a socket Protocol. On the client side openPrim opens a TCP
 * connection, takes its streams and builds an SSLStreamConnection in client mode, closing whatever
 * it opened if a step fails. Without a host it returns an SSLSocket listening on the port; an
 * accepted TCP connection is wrapped with the two-argument constructor, and its handshake waits
 * until streams or security information are first asked for through the synchronized ssl method.
 * Socket options and addresses are read from the TCP connection.
 */
package com.sun.midp.io.j2me.ssl;

import com.sun.cldc.io.ConnectionBaseInterface;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.util.JCSystemAccessor;
import com.sun.midp.io.HttpUrl;
import com.sun.midp.io.j2me.serversocket.SSLSocket;
import com.sun.midp.ssl.SSLStreamConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lorvozo.framework.JCSystem;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.security.CredentialManager;

import javax.microedition.io.Connection;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SecurityInfo;

/**
 * This class implements the generic SSL / TLS connection protocol. 
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Protocol implements SecureConnection, ConnectionBaseInterface {
  private com.sun.midp.io.j2me.socket.Protocol tcpConnection;
  private SSLStreamConnection sslConnection;
  /** The application URI of an accepted connection, for its handshake. */
  private String serverAppURI;
  public Protocol() {
  }
  /**
   * Wraps an already accepted TCP connection in SSL on the server side. The handshake runs when
   * the streams or the security information are first asked for, on the thread that serves the
   * connection.
   */
  public Protocol(com.sun.midp.io.j2me.socket.Protocol con, String appURI) {
    tcpConnection = con;
    serverAppURI = appURI;
  }
  /**
   * Returns the SSL layer, running the server side handshake first if it has not run yet.
   */
  private synchronized SSLStreamConnection ssl() throws IOException {
    // On the client path openPrim has already set sslConnection, so only a server-side wrapper
    // runs the handshake here; synchronization keeps two threads from running it together.
    if (sslConnection == null) {
      handshake(serverAppURI);
    }
    return sslConnection;
  }
  private void handshake(String appURI) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      int socketport = getLocalPort();
      String endpointURI;
      byte mode;
      JCSystemAccessor accessor = JCSystemAccessor.getJCSystemAccessor();
      // A local port equal to the one the runtime gives for the application URI means a web server
      // endpoint; for example appURI "///app" on port 8443 loses two slashes through substring(2)
      // and yields "//:8443/app", the same as appURI "/app" does.
      if (socketport == accessor.getPortFromContext(appURI)) {
        mode = CredentialManager.MODE_WEB_SERVER;
        HttpUrl url;
        if(appURI.startsWith("///")) {
            url = new HttpUrl("https", "//:" + socketport + appURI.substring(2));
        } else {
            url = new HttpUrl("https", "//:" + socketport + appURI);
        }
        // Normalized with 443 as the default port and with the path kept, unlike the ssl URL
        // below, which has only the port.
        endpointURI = url.normalize(443, true);
      } else {
        mode = CredentialManager.MODE_GCF_SERVER;
        HttpUrl url = new HttpUrl("ssl", "//:" + socketport);
        endpointURI = url.normalize(-1, false);
      }
      in = tcpConnection.openInputStream();
      out = tcpConnection.openOutputStream();
      sslConnection = new SSLStreamConnection(
	endpointURI, getAddress(), getPort(), in, out, mode, appURI);
    } catch (Exception e) {
      // Any failure closes the streams opened so far and the TCP connection, then raises a generic
      // IOException; the original exception is only printed.
      e.printStackTrace();
      // The TCP connection ends once it and its streams are closed, so the client is not left
      // waiting.
      if (in != null) in.close();
      if (out != null) out.close();
      tcpConnection.close();
      throw new IOException("unexpected exception - com.sun.midp.io.j2me.ssl.Protocol");
    }
  }
  /** Returns a connection to the target specified by the name parameter */
  public Connection openPrim(String name, int mode, boolean timeouts) throws IOException {
    if (name.charAt(0) != '/' || name.charAt(1) != '/') {
      throw new IllegalArgumentException("Protocol must start with \"" + "//" + "\"");
    }
    HttpUrl url = new HttpUrl("ssl", name);
    if (url.path != null || url.query != null || url.fragment != null) {
      throw new IllegalArgumentException("Malformed address");
    }
    if (url.host != null) {
      // Client side
      tcpConnection = new com.sun.midp.io.j2me.socket.Protocol("ssl", -1, false);
      // The TCP layer is named "ssl", so its own permission check uses an ssl URL, and only the
      // host and port are passed on.
      tcpConnection.openPrim("//" + url.authority);
      try {
        // The nested handlers undo in reverse order: an SSL setup failure closes the input stream,
        // then the output stream, then the TCP connection, each rethrowing the same exception.
        OutputStream tcpOutputStream = tcpConnection.openOutputStream();
        try {
          InputStream tcpInputStream = tcpConnection.openInputStream();
          String endpointURI = url.normalize(-1, false);
          try {
            sslConnection = new SSLStreamConnection(
	      endpointURI, url.host, url.port, tcpInputStream,
	      tcpOutputStream, CredentialManager.MODE_GCF_CLIENT,
	      JCSystem.getURI());
          } catch (IOException e) {
            tcpInputStream.close();
            throw e;
          }
        } catch (IOException e) {
          tcpOutputStream.close();
          throw e;
        }
      } catch (IOException e) {
        tcpConnection.close();
        throw e;
      }
      return this;
    } else {
      // Server side
      SSLSocket con = new SSLSocket();
      con.open(url.port);
      return con;
    }
  }
  public void close() throws IOException {
        try {
      // The finally closes the TCP connection even if closing SSL throws; removeConnection is
      // reached only when neither close throws.
      if(sslConnection != null) sslConnection.close();
    } finally {
      if(tcpConnection != null) tcpConnection.close();
    }
    NativeMethods.removeConnection(this);
  }
  //
  // Input/Output streams
  //
  public InputStream openInputStream() throws IOException {
    // Each stream accessor goes through ssl, so on a server-side wrapper the first of them runs
    // the handshake.
    return ssl().openInputStream();
  }
  public DataInputStream openDataInputStream() throws IOException {
    return ssl().openDataInputStream();
  }
  public OutputStream openOutputStream() throws IOException {
    return ssl().openOutputStream();
  }
  public DataOutputStream openDataOutputStream() throws IOException {
    return ssl().openDataOutputStream();
  }
  //
  // SocketConnection interface methods
  //
  public void setSocketOption(byte option, int value) throws IllegalArgumentException, IOException {
    // Options and addresses go straight to the TCP connection, so they never trigger the
    // handshake.
    tcpConnection.setSocketOption(option, value);
  }
  public int getSocketOption(byte option) throws IllegalArgumentException, IOException {
    return tcpConnection.getSocketOption(option);
  }
  public String getLocalAddress() throws IOException {
    return tcpConnection.getLocalAddress();
  }
  public int getLocalPort() throws IOException {
    return tcpConnection.getLocalPort();
  }
  public String getAddress() throws IOException {
    return tcpConnection.getAddress();
  }
  public int getPort() throws IOException {
    return tcpConnection.getPort();
  }
  // SecureConnection methods
  public SecurityInfo getSecurityInfo() throws IOException {
    return ssl().getSecurityInfo();
  }
}
