package com.melnevo.core.authenticate.saml;

import java.time.Instant;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Validates that the {@link SamlResponseDetails} of a SAML response are addressed to the expected assertion consumer
 * service (both the subject confirmation {@code Recipient} and, if present, the response {@code Destination}) and that
 * the subject confirmation is still valid.
 */
public final class SamlResponseValidator {

	private SamlResponseValidator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Validates the given details.
	 *
	 * @param expectedAcsUrl the assertion consumer service URL this response is expected to be addressed to
	 * @throws SamlResponseValidationException if a detail violates the expectations
	 */
	public static void validate(SamlResponseDetails details, String expectedAcsUrl)
			throws SamlResponseValidationException {
		// All three checks must pass; the first failing one throws, so the order decides which
		// message is reported.
		validateRecipient(details.recipient(), expectedAcsUrl);
		validateDestination(details.destination(), expectedAcsUrl);
		validateNotOnOrAfter(details.subjectConfirmationNotOnOrAfter());
	}

	private static void validateRecipient(@Nullable String recipient, String acsUrl) throws SamlResponseValidationException {
		if (StringUtils.isEmpty(recipient)) {
			throw new SamlResponseValidationException("SubjectConfirmationData has no Recipient.");
		}
		// Exact string comparison: a trailing slash or differing case in the URL causes a
		// rejection.
		if (!recipient.equals(acsUrl)) {
			throw new SamlResponseValidationException("SubjectConfirmationData Recipient '" + recipient
					+ "' does not match the expected assertion consumer service URL '" + acsUrl + "'.");
		}
	}

	private static void validateDestination(@Nullable String destination, String acsUrl)
			throws SamlResponseValidationException {
		// Unlike the recipient, the destination is optional; it is checked only when present.
		if (StringUtils.isEmpty(destination)) {
			// A missing destination is accepted.
			return;
		}
		if (!destination.equals(acsUrl)) {
			throw new SamlResponseValidationException("Response Destination '" + destination
					+ "' does not match the expected assertion consumer service URL '" + acsUrl + "'.");
		}
	}

	private static void validateNotOnOrAfter(@Nullable Instant notOnOrAfter) throws SamlResponseValidationException {
		if (notOnOrAfter == null) {
			// A subject confirmation without validity limit is rejected.
			throw new SamlResponseValidationException("SubjectConfirmationData has no NotOnOrAfter.");
		}
		Instant now = DateTimeUtils.now();
		// The limit is exclusive: a response whose NotOnOrAfter equals the current instant is
		// already rejected.
		if (!now.isBefore(notOnOrAfter)) {
			throw new SamlResponseValidationException(
					"SubjectConfirmationData is no longer valid. May not be used on or after "
							+ notOnOrAfter + " but now is " + now + ".");
		}
	}
}
