package com.melnevo.core.ai;

import com.melnevo.core.utils.ssl.ClientCertificateFiles;
import com.melnevo.core.utils.ssl.ClientCertificateStore;

import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * In some cases (e.g. AI models), it is necessary to provide a client certificate store to the models. The model itself
 * should then provide the necessary files via this interface.
 */
@IndexValueClass(containedInBackup = true)
public interface IClientCertificateAwareProvider {

	/**
	 * Sets the client certificate store to register for reloading.
	 */
	void setClientCertificateStore(ClientCertificateStore clientCertificateStore);

	/**
	 * Returns the client certificate files.
	 * <p>
	 * If {@link #setClientCertificateStore} has been called, the files are guaranteed to be valid (deleting them would
	 * trigger a reload into a new certificate).
	 * <p>
	 * If in doubt, they should be re-fetched before every request.
	 */
	Optional<ClientCertificateFiles> getClientCertificateFiles();
}
