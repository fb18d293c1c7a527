/*
 * Serves the user satisfaction workflow under api/user-satisfaction. The caller can submit
 * feedback, ask to be asked later or dismiss prompting. Each of these writes a status, keyed by
 * the current user's name and dated today, into UserSatisfactionStatusIndex, and a submission also
 * adds the feedback to UserSatisfactionFeedbackIndex. Two administrative endpoints read those
 * indexes back as plain text: one as a per-user debug listing that joins feedback with status, the
 * other as a semicolon-separated export of the feedback alone.
 */
package com.melnevo.service.user;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.UserSatisfactionFeedbackIndex;
import com.melnevo.core.user.UserSatisfactionFeedbackIndex.UserSatisfactionFeedback;
import com.melnevo.core.user.UserSatisfactionStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.time.LocalDate;
import java.util.ArrayList;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides user satisfaction endpoints for the Web UI.
 */
@Path("api/user-satisfaction")
public class UserSatisfactionService extends ApiBase {

	/**
	 * Retrieves all user satisfaction feedback records together with the status of each user and returns them as text.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("debug-dump")
	@Operation(summary = "Debug dump of user satisfaction", tags = { "Users",
			"Debugging" }, description = "Returns a textual debug dump of the user satisfaction records.")
	@Produces(MediaType.TEXT_PLAIN)
	public String debugDumpUserSatisfaction() throws StorageException {
		StringBuilder result = new StringBuilder();

		UserSatisfactionFeedbackIndex userSatisfactionFeedbackIndex = openGlobalIndex(UserSatisfactionFeedbackIndex.class);
		UserSatisfactionStatusIndex userSatisfactionStatusIndex = openGlobalIndex(UserSatisfactionStatusIndex.class);

		// The listing iterates the feedback index only, so a user who has a status but no stored
		// feedback entry does not appear.
		PairList<String, ArrayList<UserSatisfactionFeedback>> userSatisfactionRecords = userSatisfactionFeedbackIndex.getAllUserSatisfactionEntries();

		for (int i = 0; i < userSatisfactionRecords.size(); i++) {
			// Each user gets one line made of the name, a colon, the status looked up for that
			// same name, and then the whole feedback list as rendered by its own toString.
			result.append(userSatisfactionRecords.getFirst(i) + ": " + userSatisfactionStatusIndex.getUserSatisfactionStatus(userSatisfactionRecords.getFirst(i)) + ", Feedback entries: " + userSatisfactionRecords.getSecond(i) + "\n");
		}

		return result.toString();
	}

	/**
	 * Retrieves all user satisfaction feedback (NOT status) records and returns it as CSV.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("csv-export")
	@Operation(summary = "Exports user satisfaction CSV", tags = "Users", description = "Exports a CSV of the user satisfaction feedback data.")
	@Produces(MediaType.TEXT_PLAIN)
	public String exportUserSatisfactionCsv() throws StorageException {
		StringBuilder result = new StringBuilder();

		UserSatisfactionFeedbackIndex userSatisfactionFeedbackIndex = openGlobalIndex(UserSatisfactionFeedbackIndex.class);

		PairList<String, ArrayList<UserSatisfactionFeedback>> userSatisfactionEntries = userSatisfactionFeedbackIndex.getAllUserSatisfactionEntries();

		// The header columns follow the order in which each row below concatenates the record
		// fields, so changing one means changing the other.
		result.append("Date;User;Rating;Feedback;MayBeContacted\n");

		for (int i = 0; i < userSatisfactionEntries.size(); i++) {
			String username = userSatisfactionEntries.getFirst(i);
			ArrayList<UserSatisfactionFeedback> feedbackEntries = userSatisfactionEntries.getSecond(i);
			// Produces one row per feedback entry and repeats the user name on each row; a user
			// with two entries yields two rows, and one with an empty list yields none.
			for (UserSatisfactionFeedback feedbackEntry : feedbackEntries) {
				result.append(feedbackEntry.date() + ";" + username + ";" + feedbackEntry.rating() + ";" + feedbackEntry.feedback()
						+ ";" + feedbackEntry.mayBeContacted() + "\n");
			}
		}

		return result.toString();
	}

	/**
	 * Allows submitting a user satisfaction record from the Web UI.
	 */
	@POST
	@Path("submit")
	@RequiresNoPermission
	@Operation(summary = "Submit user satisfaction", tags = "Users", description = "Allows to submit a user satisfaction record.")
	public void submitUserSatisfactionFeedback(
			@RequestBody(required = true) UserSatisfactionFeedback userSatisfactionFeedback) throws StorageException {
		// Whatever date the request carried is replaced with today's server date before storing.
		// The feedback is written before the status, so if storing the feedback throws a
		// StorageException, the status stays unchanged.
		openGlobalIndex(UserSatisfactionFeedbackIndex.class).addUserSatisfactionFeedback(getUser().getUsername(),
				userSatisfactionFeedback.withDate(LocalDate.now()));
		// Marking the user SUBMITTED, dated today, happens only after the feedback write has
		// returned.
		openGlobalIndex(UserSatisfactionStatusIndex.class).setUserSatisfactionStatus(getUser().getUsername(),
				UserSatisfactionStatusIndex.EUserSatisfactionStatus.SUBMITTED, LocalDate.now());
	}

	/**
	 * Allows the current user to dismiss user satisfaction feedback requests for a while.
	 */
	@PUT
	@Path("ask-later")
	@RequiresNoPermission
	@Operation(summary = "Request to be asked later", tags = "Users", description = "Allows to submit a user's request to be asked later for a user satisfaction record.")
	public void requestAskLaterForUserSatisfactionFeedback() throws StorageException {
		// Only the status changes here and no feedback is written; the date stored with ASK_LATER
		// is today's, taken from the server clock.
		openGlobalIndex(UserSatisfactionStatusIndex.class).setUserSatisfactionStatus(getUser().getUsername(),
				UserSatisfactionStatusIndex.EUserSatisfactionStatus.ASK_LATER, LocalDate.now());
	}

	/**
	 * Allows the current user to dismiss user satisfaction feedback requests forever.
	 */
	@PUT
	@Path("dismiss")
	@RequiresNoPermission
	@Operation(summary = "Dismisses user satisfaction prompting", tags = "Users", description = "Allows to submit a user's request to dismiss any further user satisfaction prompts.")
	public void dismissUserSatisfactionFeedbackPrompting() throws StorageException {
		// This is the same single status write as the ask-later endpoint, differing only in
		// storing DISMISSED.
		openGlobalIndex(UserSatisfactionStatusIndex.class).setUserSatisfactionStatus(getUser().getUsername(),
				UserSatisfactionStatusIndex.EUserSatisfactionStatus.DISMISSED, LocalDate.now());
	}

}
