package com.melnevo.core.authenticate.saml;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.IOption;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Renews the certificate of a SAML option when it is about to expire. */
public class SamlCertificateRefreshTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The renewal window; it matches the 60 days given in the option's description.
	 */
	private static final Duration EXPIRATION_LIMIT = Duration.ofDays(60);

	@Override
	public void execute() throws Exception {
		renewSamlCertificate(getOptionName(), indexLayer, false);
	}

	/**
	 * Checks the SAML certificate of {@code optionName} and renews it if less than 60 days remain before its expiry or if {@code force} is <code>true</code>.
	 *
	 * @return <code>true</code> if the certificate was replaced.
	 */
	public static boolean renewSamlCertificate(String optionName, IndexLayer indexLayer, boolean force)
			throws StorageException {
		// A missing option is treated as an assertion failure, not as a routine outcome.
		SamlAuthenticationOption triggeringOption = IOption
				.getServerOptionForName(SamlAuthenticationOption.class, optionName, indexLayer)
				.orElseGet(() -> CCSMAssert.fail("Option for name " + optionName + " not found!"));
		// With force, renewal ignores the expiry date.
		if (!force && !certificateShouldBeRenewed(triggeringOption)) {
			return false;
		}
		// If there is no usable key, nothing is stored and the method reports false.
		if (!triggeringOption.generateCertificate()) {
			return false;
		}

		// Writes the changed option back, because the certificate exists only in stored state.
		IOption.setServerOptionForName(optionName, triggeringOption, indexLayer);
		LOGGER.info("Updated the SAML certificate of " + optionName);
		return true;
	}


	/**
	 * A missing certificate counts as expiring now, so it is always renewed. For example, if the
	 * certificate's notAfter is 45 days from now, the remaining 45 days are within 60 and it is
	 * renewed; at exactly 60 days it is also renewed.
	 */
	private static boolean certificateShouldBeRenewed(SamlAuthenticationOption option) {
		Instant endTime = option.getCertificate()
				.map(SamlUtils::parseCertificateFromBytes)
				.map(X509Certificate::getNotAfter)
				.map(Date::toInstant)
				.orElseGet(DateTimeUtils::now);

		Duration remainingTime = Duration.between(DateTimeUtils.now(), endTime);
		return remainingTime.compareTo(EXPIRATION_LIMIT) <= 0;
	}
}
