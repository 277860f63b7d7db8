/*
 * Apache HttpClient socket factory that builds its own TLS context from the given trust store and
 * uses it to make sockets. The constructor hands the same store to the parent and also uses it to
 * set up a default-algorithm trust manager factory. Any exception from these steps is rethrown
 * unchanged through sneakyThrow.
 */
package cn.draritro.sdk.api;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 *  使用指定信任库建立 https 连接
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory{
	/**
	 * Set once in the constructor; both createSocket methods take their socket factory from it.
	 */
	final SSLContext sslContext;

	public TrustAllSSLSocketFactory(KeyStore truststore) throws GeneralSecurityException {
		super(truststore);
		try {
			sslContext = SSLContext.getInstance("TLS");
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(truststore);
			sslContext.init(null, factory.getTrustManagers(), null);
		} catch (Throwable t) {
			// Rethrows checked exceptions unchecked so the socket methods need not declare them.
			throw sneakyThrow(t);
		}
	}
	/**
	 * Wraps an already connected socket in TLS for the given host and port.
	 */
	public Socket createSocket(Socket socket,String host,int port,boolean autoClose){
		try {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			// The host is checked as the parent's layered sockets are.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns an unconnected TLS socket; the caller connects it.
	 */
	public Socket createSocket() {
        try {
            return sslContext.getSocketFactory().createSocket();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
	/**
	 * The cast to T is erased, so the original throwable leaves unchanged and unwrapped. The
	 * RuntimeException return type only lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
	    throw (T) t;
	}
}
