package com.melnevo.core.utils.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * A socket factory that presents the client certificate currently loaded by the {@link ClientCertificateStore} for
 * the given files. Each new socket is created by the socket factory of the then current certificate, so that a
 * certificate reloaded from disk takes effect for the next connection.
 */
class ReloadingClientCertificateSocketFactory extends SSLSocketFactory {

	private final ClientCertificateStore store;

	private final ClientCertificateFiles files;

	/** Constructor. */
	ReloadingClientCertificateSocketFactory(ClientCertificateStore store, ClientCertificateFiles files) {
		this.store = store;
		this.files = files;
	}

	/** Returns the socket factory of the currently loaded certificate. */
	private SSLSocketFactory currentFactory() throws IOException {
		try {
			return store.get(files).sslContext().getSocketFactory();
		} catch (ClientCertificateException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the socket factory of the currently loaded certificate, for the methods that may not throw an
	 * {@link IOException}.
	 */
	private SSLSocketFactory currentFactoryUnchecked() {
		try {
			return currentFactory();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return currentFactoryUnchecked().getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return currentFactoryUnchecked().getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return currentFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return currentFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(Socket socket, InputStream consumed, boolean autoClose) throws IOException {
		return currentFactory().createSocket(socket, consumed, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return currentFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return currentFactory().createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return currentFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return currentFactory().createSocket(address, port, localAddress, localPort);
	}
}
