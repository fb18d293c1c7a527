package com.melnevo.core.authenticate.saml;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Relevant details extracted from a SAML response.
 *
 * @param inResponseTo                      the ID of the request this response answers, if present
 * @param recipient                         the recipient from the subject confirmation (the ACS URL the response is
 *                                          addressed to), if present
 * @param subjectConfirmationNotOnOrAfter   the validity limit of the subject confirmation, if present
 * @param destination                       the destination of the response message, if present
 */
public record SamlResponseDetails(
		@Nullable String inResponseTo,
		@Nullable String recipient,
		@Nullable Instant subjectConfirmationNotOnOrAfter,
		@Nullable String destination) {
}
