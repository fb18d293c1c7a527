// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient.protocol;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/** Creates the sockets of one protocol. */
public interface ProtocolSocketFactory {

	/**
	 * Creates a socket bound to the given local address and port and connected to the given host
	 * and port within the connection timeout of the parameters.
	 */
	Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException;
}
