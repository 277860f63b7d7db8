/*
 * Part of the server stand-in (stubs/server): makes its in-process HTTPS listener usable under
 * Robolectric.
 */
package cn.draritro.stub;

import javax.net.ssl.SSLContext;
import org.junit.runner.notification.RunListener;

/**
 * Initialises the JDK's own TLS stack (SunJSSE) once per JVM, before the first Robolectric test
 * puts Conscrypt first in java.security's provider list. Otherwise the JDK's
 * sun.security.ssl.NamedGroup static init gets EC parameters from Conscrypt, fails with
 * "unhandled field class java.security.spec.ECFieldF2m", and SunJSSE (used by the in-process
 * com.sun.net.httpserver.HttpsServer) stays broken for the rest of the JVM.
 * Registered as a surefire JUnit listener, so it runs before any test class, whatever its runner.
 */
public class SunJsseWarmup extends RunListener {
	static {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(null, null, null);
			ctx.createSSLEngine(); // runs NamedGroup / SignatureScheme / SSLSessionImpl <clinit>
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** For entry points that don't go through surefire (e.g. a main() calling JUnitCore). */
	public static void ensure() {}
}
