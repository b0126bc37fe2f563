/*
 * Wraps the socket factory of the platform's default SSLContext in a lazily created singleton and
 * forwards every cipher-suite query and createSocket overload to it unchanged. getInstance is
 * synchronized, so concurrent first calls build only one instance. If the default context cannot
 * be obtained it returns null, and because nothing is cached in that case, the next call tries
 * again.
 */
package epic.mychart.android.library.customobjects;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The one socket factory shared by the library's HTTPS connections (the platform's).
 */
public final class SslSocketFactoryProvider extends SSLSocketFactory {
    /**
     * Set once by getInstance and then returned on every later call.
     */
    private static SslSocketFactoryProvider instance;
    private final SSLSocketFactory delegate;

    private SslSocketFactoryProvider(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /** Null when the platform has no TLS context. */
    public static synchronized SslSocketFactoryProvider getInstance() {
        if (instance == null) {
            try {
                instance = new SslSocketFactoryProvider(SSLContext.getDefault().getSocketFactory());
            } catch (NoSuchAlgorithmException e) {
                // Nothing is stored here, so a later getInstance retries SSLContext.getDefault().
                return null;
            }
        }
        return instance;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
