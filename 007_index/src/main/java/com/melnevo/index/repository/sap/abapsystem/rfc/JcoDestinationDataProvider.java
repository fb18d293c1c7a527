/*
 * Holds the one JCo destination data provider of the process and stores connection properties per
 * configuration id. getInstance creates and registers it with the JCo Environment on first use.
 * setPropertiesFromSystemDescription then writes the properties for one configuration from the
 * system description and the global option. Each mode switch (direct or message-server connection,
 * password or certificate logon, SNC on or off) also removes the keys of the other mode. That way,
 * rewriting an existing configuration id leaves no stale values from an earlier call.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.io.IOException;

import org.solmerio.engine.abap.jco.JcoDestinationDataProviderBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This is a SAP JCo destination data provider that is used for ABAP RFC execution.
 */
public class JcoDestinationDataProvider extends JcoDestinationDataProviderBase {

	/** Singleton instance. */
	private static JcoDestinationDataProvider instance;

	/**
	 * Private, so instances come only from getInstance, which also registers them.
	 */
	private JcoDestinationDataProvider() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static synchronized JcoDestinationDataProvider getInstance() {
		// Both the check and the registration sit inside this synchronized method, so two threads
		// cannot both create and register a provider.
		if (instance == null) {
			// JCo accepts only one registered destination data provider, so this asserts none was
			// registered by other code before the first instance is created.
			CCSMAssert.isFalse(Environment.isDestinationDataProviderRegistered(),
					"No " + JcoDestinationDataProvider.class.getName() + " instance is set but the "
							+ Environment.class.getName()
							+ " already has a " + DestinationDataProvider.class.getName() + " registered.");
			instance = new JcoDestinationDataProvider();
			Environment.registerDestinationDataProvider(instance);
		}
		return instance;

	}

	/** Adds the properties from a system description. */
	public synchronized void setPropertiesFromSystemDescription(String configurationId,
			AbapSystemDescription systemDescription, GlobalSapSystemConnectionOption globalSapOption)
			throws SapSystemCommunicationException {
		// A direct connection uses system number and application host, and the message-server keys
		// are dropped; otherwise the reverse.
		if (systemDescription.isDirectConnection()) {
			setProperty(configurationId, DestinationDataProvider.JCO_SYSNR, systemDescription.jcoSysnr);
			setProperty(configurationId, DestinationDataProvider.JCO_ASHOST, systemDescription.jcoAshost);
			removeProperty(configurationId, DestinationDataProvider.JCO_R3NAME);
			removeProperty(configurationId, DestinationDataProvider.JCO_GROUP);
			removeProperty(configurationId, DestinationDataProvider.JCO_MSHOST);
			removeProperty(configurationId, DestinationDataProvider.JCO_MSSERV);
		} else {
			setProperty(configurationId, DestinationDataProvider.JCO_R3NAME, systemDescription.jcoR3Name);
			setProperty(configurationId, DestinationDataProvider.JCO_GROUP, systemDescription.jcoGroup);
			setProperty(configurationId, DestinationDataProvider.JCO_MSHOST, systemDescription.jcoMshost);
			setProperty(configurationId, DestinationDataProvider.JCO_MSSERV, systemDescription.jcoMsserv);
			removeProperty(configurationId, DestinationDataProvider.JCO_SYSNR);
			removeProperty(configurationId, DestinationDataProvider.JCO_ASHOST);
		}
		setProperty(configurationId, DestinationDataProvider.JCO_SAPROUTER, systemDescription.jcoSaprouter);
		setProperty(configurationId, DestinationDataProvider.JCO_CLIENT, systemDescription.jcoClient);
		// Without password logon nothing is removed here, so user and password from an earlier
		// call stay unless the SNC single sign-on branch removes them.
		if (systemDescription.isPasswordLogon()) {
			setProperty(configurationId, DestinationDataProvider.JCO_PASSWD, systemDescription.jcoPasswd);
			setProperty(configurationId, DestinationDataProvider.JCO_USER, systemDescription.jcoUser);
			removeProperty(configurationId, DestinationDataProvider.JCO_X509CERT);
		}
		// A field, not a method, unlike the other checks on the description.
		if (systemDescription.isSncEnabled) {
			setSncProperties(configurationId, systemDescription, globalSapOption);
		} else {
			// Mode "0" turns SNC off, overwriting any earlier "1" for this configuration id.
			setProperty(configurationId, "jco.client.snc_mode", "0");
		}
	}

	/** Sets the required properties for SNC. */
	private void setSncProperties(String configurationId, AbapSystemDescription systemDescription,
			GlobalSapSystemConnectionOption globalSapOption) throws SapSystemCommunicationException {
		// SNC mode "1" turns SNC on, and quality of protection "3" requests privacy protection
		// (encryption) in the SAP SNC scheme.
		setProperty(configurationId, "jco.client.snc_mode", "1");
		setProperty(configurationId, "jco.client.snc_qop", "3");
		setProperty(configurationId, DestinationDataProvider.JCO_SNC_MYNAME, systemDescription.jcoSncMyname);
		setProperty(configurationId, DestinationDataProvider.JCO_SNC_PARTNERNAME,
				systemDescription.jcoSncPartnername);
		// The SNC library path comes from the global option, so all configurations share it.
		setProperty(configurationId, DestinationDataProvider.JCO_SNC_LIB, globalSapOption.jcoSncLibrary);
		// Runs after the password branch, so with single sign-on the certificate wins and user and
		// password are removed.
		if (systemDescription.isSsoEnabledForSnc) {
			setProperty(configurationId, "jco.client.snc_sso", "1");
			try {
				String x509CertificateString = systemDescription.getX509CertificateString();
				setProperty(configurationId, DestinationDataProvider.JCO_X509CERT, x509CertificateString);
				removeProperty(configurationId, DestinationDataProvider.JCO_PASSWD);
				removeProperty(configurationId, DestinationDataProvider.JCO_USER);
			} catch (IOException e) {
				// A failed certificate read aborts the call with a communication exception.
				throw new SapSystemCommunicationException("Cannot read X.509 certificate file", e);
			}
		} else {
			// Single sign-on is off, so the certificate and the user and password keys are left as
			// set above.
			setProperty(configurationId, "jco.client.snc_sso", "0");
		}
	}
}
