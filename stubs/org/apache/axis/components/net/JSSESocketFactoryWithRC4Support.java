package org.apache.axis.components.net;

import java.net.Socket;
import java.util.Hashtable;

import javax.net.ssl.SSLSocket;

/**
 * Axis's secure socket factory with every cipher suite that the JDK supports enabled on its
 * sockets, RC4 among them where the JDK's security settings allow it.
 */
public class JSSESocketFactoryWithRC4Support extends JSSESocketFactory {

	public JSSESocketFactoryWithRC4Support(Hashtable attributes) {
		super(attributes);
	}

	@Override
	public Socket create(String host, int port, StringBuffer otherHeaders, BooleanHolder useFullURL)
			throws Exception {
		Socket socket = super.create(host, port, otherHeaders, useFullURL);
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			ssl.setEnabledCipherSuites(ssl.getSupportedCipherSuites());
		}
		return socket;
	}
}
