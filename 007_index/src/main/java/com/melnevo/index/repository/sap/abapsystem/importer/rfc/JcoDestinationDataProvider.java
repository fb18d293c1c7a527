package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.io.IOException;

import org.solmerio.engine.abap.jco.JcoDestinationDataProviderBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Sets JCo destination properties provided by an {@link AbapSystemDescription} */
public class JcoDestinationDataProvider extends JcoDestinationDataProviderBase {

	/**
	 * Created lazily by getInstance; JCo accepts only one registered destination data provider, so
	 * this must stay the sole instance.
	 */
	private static JcoDestinationDataProvider instance;

	private JcoDestinationDataProvider() {
		// intentionally left empty
	}

	/**
	 * We have to register only one {@link DestinationDataProvider} to the JCo {@link Environment}.
	 */
	public static synchronized JcoDestinationDataProvider getInstance() {
		if (instance == null) {
			// Fails if some other provider was registered first, because a second registration of
			// this instance would be rejected by JCo.
			CCSMAssert.isFalse(Environment.isDestinationDataProviderRegistered(),
					"No " + JcoDestinationDataProvider.class.getName() + " instance is set but the "
							+ Environment.class.getName() + " already has a " + DestinationDataProvider.class.getName()
							+ " registered.");
			instance = new JcoDestinationDataProvider();
			// Registration happens only once, inside the null check, so all later calls share the
			// same registered provider.
			Environment.registerDestinationDataProvider(instance);
		}
		return instance;
	}

	/**
	 * Overwrites the current destination properties for the given configurationId.
	 * 
	 * @param systemDescription The system description that provides the properties for logon
	 * @throws SapSystemCommunicationException If the X.509 certificate file cannot be read.
	 */
	public synchronized void setPropertiesFromSystemDescription(String configurationId,
			AbapSystemDescription systemDescription, GlobalSapSystemConnectionOption globalSapOption)
			throws SapSystemCommunicationException {
		if (systemDescription.isDirectConnection()) {
			// Direct connection to an application server:
			// the application server host and the system number are used, the message server fields are reset.
			setProperty(configurationId, "jco.client.sysnr", systemDescription.jcoSysnr);
			setProperty(configurationId, "jco.client.ashost", systemDescription.jcoAshost);

			// The system name belongs to message server logon only; a value left over from an
			// earlier description must not stay set.
			removeProperty(configurationId, "jco.client.r3name");

			removeProperty(configurationId, "jco.client.group");
			removeProperty(configurationId, "jco.client.mshost");
			removeProperty(configurationId, "jco.client.msserv");
		} else {
			// Logon via the message server:
			// the `mshost`, the `msserv`, the `group`, and the `system id` need to be specified.
			setProperty(configurationId, "jco.client.r3name", systemDescription.jcoR3Name);
			setProperty(configurationId, "jco.client.group", systemDescription.jcoGroup);
			setProperty(configurationId, "jco.client.mshost", systemDescription.jcoMshost);
			setProperty(configurationId, "jco.client.msserv", systemDescription.jcoMsserv);

			// Properties persist per configurationId between calls, so the fields of the other
			// logon mode are removed explicitly.
			removeProperty(configurationId, "jco.client.sysnr");
			removeProperty(configurationId, "jco.client.ashost");
		}

		setProperty(configurationId, "jco.client.saprouter", systemDescription.jcoSaprouter);
		setProperty(configurationId, "jco.client.client", systemDescription.jcoClient);

		// Only password logon is set here. The SSO branch in setSncProperties removes user and
		// password instead and sets the certificate.
		if (systemDescription.isPasswordLogon()) {
			// logon using password
			setProperty(configurationId, "jco.client.passwd", systemDescription.jcoPasswd);
			setProperty(configurationId, "jco.client.user", systemDescription.jcoUser);

			// to reset x509cert
			removeProperty(configurationId, "jco.client.x509cert");
		}

		if (systemDescription.isSncEnabled) {
			setSncProperties(configurationId, systemDescription, globalSapOption);
		} else {
			// Without SNC the mode is always written as "0", so a "1" left over from an earlier
			// SNC setup is overwritten.
			setProperty(configurationId, "jco.client.snc_mode", "0");
		}
	}

	private void setSncProperties(String configurationId, AbapSystemDescription systemDescription,
			GlobalSapSystemConnectionOption globalSapOption) throws SapSystemCommunicationException {

		setProperty(configurationId, "jco.client.snc_mode", "1");

		// 3 = data integrity and privacy protection
		setProperty(configurationId, "jco.client.snc_qop", "3");

		setProperty(configurationId, "jco.client.snc_myname", systemDescription.jcoSncMyname);

		setProperty(configurationId, "jco.client.snc_partnername", systemDescription.jcoSncPartnername);

		setProperty(configurationId, "jco.client.snc_lib", globalSapOption.jcoSncLibrary);

		// With SSO the X.509 certificate replaces user and password. They are removed only after
		// the certificate was read, so a read failure leaves the earlier logon values in place.
		if (systemDescription.isSsoEnabledForSnc) {
			setProperty(configurationId, "jco.client.snc_sso", "1");

			try {
				String x509CertificateString = systemDescription.getX509CertificateString();
				setProperty(configurationId, "jco.client.x509cert", x509CertificateString);
				removeProperty(configurationId, "jco.client.passwd");
				removeProperty(configurationId, "jco.client.user");
			} catch (IOException e) {
				throw new SapSystemCommunicationException("Cannot read X.509 certificate file", e);
			}
		} else {
			setProperty(configurationId, "jco.client.snc_sso", "0");
		}
	}
}
