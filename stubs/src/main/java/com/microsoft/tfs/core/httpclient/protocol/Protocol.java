// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A protocol (e.g. http, https): its scheme, socket factory and default port. */
public class Protocol {

	/** The registered protocols by id, shared by all clients. */
	private static final Map<String, Protocol> PROTOCOLS = new ConcurrentHashMap<>();

	private final String scheme;

	private final ProtocolSocketFactory socketFactory;

	private final int defaultPort;

	/** Creates a protocol of the given scheme whose sockets the given factory creates. */
	public Protocol(String scheme, ProtocolSocketFactory socketFactory, int defaultPort) {
		this.scheme = scheme;
		this.socketFactory = socketFactory;
		this.defaultPort = defaultPort;
	}

	/** Registers the protocol under the given id, replacing one registered before. */
	public static void registerProtocol(String id, Protocol protocol) {
		PROTOCOLS.put(id, protocol);
	}
}
