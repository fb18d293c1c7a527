/*
 * Records human-readable messages, in call order, for one external analysis upload step: who
 * started it, the HTTP method and parameters, the uploaded reports, the session that was created,
 * fetched or committed, and whether the service succeeded or failed. Each log method appends one
 * or more lines to a single list. getProcessingMessages returns that list itself, so callers see
 * later additions and can change its contents.
 */
package com.melnevo.service.external.status;

import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.user.User;
import com.melnevo.index.testimpact.CommitAndRevision;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.framework.util.BodyPartWrapper;

import jakarta.ws.rs.WebApplicationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** Collects the processing messages of an external analysis upload step. */
public class ExternalAnalysisStatusLogManager {

	/**
	 * Limit passed to truncateWithThreeDots so that each logged report keeps only its beginning
	 * rather than the whole upload.
	 */
	private static final int REPORT_FILE_CONTENTS_MAX_BYTES_COUNT = 300;
	private final List<String> processingMessages = new ArrayList<>();

	/**
	 * Overload resolution picks this method when the static type is WebApplicationException; it
	 * adds two lines, the HTTP status and then the message, while every other Throwable gets one
	 * line from the overload below.
	 */
	public void logError(WebApplicationException e) {
		processingMessages.add("Service returned with status " + e.getResponse().getStatus());
		processingMessages.add("Application error: " + e.getMessage());
	}

	public void logError(Throwable e) {
		processingMessages.add("Server error: " + e.getMessage());
	}

	public void logSuccess() {
		processingMessages.add("Service returned successfully");
	}

	public void logUploadStepInitiation(Class<? extends SessionBasedExternalAnalysisServiceBase> initiatingService,
			User initiatingUser) {
		// The timestamp is the moment this method is called, printed in Date's default string
		// form.
		processingMessages.add("Initiated upload step using service " + initiatingService.getSimpleName() + " by user "
				+ initiatingUser.getUsername() + " at " + new Date());
	}

	public void logSessionId(String sessionId) {
		processingMessages.add("Parameter session: " + sessionId);
	}

	public void logSessionCreation(String sessionId) {
		processingMessages.add("Created session with ID " + sessionId);
	}

	public void logSessionFetch(String sessionId) {
		processingMessages.add("Fetched session with ID " + sessionId);
	}

	public void logSessionCommit(String sessionId) {
		processingMessages.add("Committed session with session ID " + sessionId);
	}

	public void logHttpMethod(EHttpMethod method) {
		processingMessages.add("HTTP Method: " + method);
	}

	public void logParameter(String parameterName, String parameterValue) {
		processingMessages.add("Parameter " + parameterName + ": " + parameterValue);
	}

	/**
	 * Adds the HTTP method line first and then one line per option in a fixed order; "t" is the
	 * label for the commit part of the commit-and-revision value, and missing values print as
	 * "null".
	 */
	public void logParameters(EHttpMethod method, SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		logHttpMethod(method);
		CommitAndRevision commitAndRevision = parameters.getCommitAndRevision();
		processingMessages.add("Parameter t: " + commitAndRevision.commit());
		processingMessages.add("Parameter repository: " + commitAndRevision.repository());
		processingMessages.add("Parameter revision: " + commitAndRevision.revision());
		processingMessages.add("Parameter message: " + parameters.getUploadMessage());
		processingMessages.add("Parameter partition: " + parameters.getPartition());
		processingMessages.add("Parameter movetolastcommit: " + parameters.isMoveToLastCommit());
	}

	/**
	 * Adds one line per body part, each truncated to the limit above.
	 */
	public void logReports(List<BodyPartWrapper> bodyParts) {
		for (BodyPartWrapper bodyPartWrapper : bodyParts) {
			String parameterValue = StringUtils.truncateWithThreeDots(bodyPartWrapper.getBodyPart(),
					REPORT_FILE_CONTENTS_MAX_BYTES_COUNT);
			processingMessages.add("Parameter report: " + parameterValue);
		}
	}

	public List<String> getProcessingMessages() {
		return this.processingMessages;
	}

}
