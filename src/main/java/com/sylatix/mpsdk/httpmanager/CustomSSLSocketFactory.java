/*
 * Wraps another SSL socket factory so that only the chosen TLS protocol versions are enabled. Each
 * createSocket overload delegates to the wrapped factory and passes the result through one helper
 * that sets the protocols. Cipher suites come from the wrapped factory unchanged.
 */
package com.sylatix.mpsdk.httpmanager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that enables only the given TLS protocols on every socket the wrapped factory
 * creates.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    /**
     * Wrapped factory that creates every socket and supplies the cipher suite lists.
     */
    private final SSLSocketFactory mDelegate;
    /**
     * Protocol names set on each socket, kept as the array passed in.
     */
    private final String[] mProtocols;

    public CustomSSLSocketFactory(SSLSocketFactory delegate, String[] protocols) {
        mDelegate = delegate;
        mProtocols = protocols;
    }

    /**
     * Sockets that are not SSLSocket come back untouched. setEnabledProtocols throws
     * IllegalArgumentException for a protocol name the socket does not support.
     */
    private Socket enableProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(mProtocols);
        }
        return socket;
    }

    /**
     * Cipher suites are not restricted; only protocol versions are.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableProtocols(mDelegate.createSocket(socket, host, port, autoClose));
    }

    /**
     * Unconnected socket; its protocols are set before any connect or handshake.
     */
    @Override
    public Socket createSocket() throws IOException {
        return enableProtocols(mDelegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
