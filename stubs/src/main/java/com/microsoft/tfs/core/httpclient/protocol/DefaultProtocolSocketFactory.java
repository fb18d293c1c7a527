// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient.protocol;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Creates plain (unencrypted) sockets. */
public class DefaultProtocolSocketFactory implements ProtocolSocketFactory {

	/** {@inheritDoc} */
	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		Socket socket = new Socket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}
}
