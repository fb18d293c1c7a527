/*
 * Reads stored satisfaction feedback and turns it into a flat list of ratings, a Net Promoter
 * Score, or a semicolon-separated export. The score is built on the rating list by counting it
 * into a distribution. The export walks the same per-user entry list, resolving each username once
 * and writing one row per feedback entry.
 */
package com.melnevo.service.user;

import com.melnevo.core.user.User;
import com.melnevo.core.user.UserSatisfactionFeedbackIndex;
import com.melnevo.core.user.UserSatisfactionFeedbackIndex.UserSatisfactionFeedback;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class for handling user satisfaction feedback.
 *
 */
public final class UserSatisfactionUtils {

	private UserSatisfactionUtils() {
		// Blocks instantiation, even by reflection, since the class only offers static helpers.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Get all ratings. */
	public static List<Integer> getAllRatings(UserSatisfactionFeedbackIndex userSatisfactionFeedbackIndex)
			throws StorageException {
		PairList<String, ArrayList<UserSatisfactionFeedback>> userSatisfactionEntries = userSatisfactionFeedbackIndex
				.getAllUserSatisfactionEntries();

		List<Integer> ratings = new ArrayList<>();
		// Each pair holds a username and that user's entries; all entries are flattened in user
		// order, so a user with three entries adds three ratings.
		for (int i = 0; i < userSatisfactionEntries.size(); i++) {
			for (UserSatisfactionFeedback feedbackEntry : userSatisfactionEntries.getSecond(i)) {
				ratings.add(feedbackEntry.rating());
			}
		}
		return ratings;
	}

	/** Get the rating distribution as counter set. */
	private static CounterSet<Integer> getRatingDistribution(UserSatisfactionFeedbackIndex userSatisfactionFeedbackIndex)
			throws StorageException {
		List<Integer> ratings = getAllRatings(userSatisfactionFeedbackIndex);
		CounterSet<Integer> ratingDistribution = new CounterSet<>();
		// Counts how often each rating occurs, e.g. ratings 9, 9, 4 give 9→2 and 4→1.
		ratingDistribution.incAll(ratings);
		return ratingDistribution;
	}

	/** Computes the NPS as a value in {@code [-100,100]}. */
	public static double computeNetPromoterScore(UserSatisfactionFeedbackIndex userSatisfactionFeedbackIndex)
			throws StorageException {
		CounterSet<Integer> ratingDistribution = getRatingDistribution(userSatisfactionFeedbackIndex);
		// Guards the division below: with no ratings the score is 0.
		if (ratingDistribution.isEmpty()) {
			return 0;
		}

		int detractors = 0;
		// Ratings 0 to 6 are detractors, 9 and 10 promoters; 7 and 8 count only in the total.
		for (int i = 0; i <= 6; i++) {
			detractors += ratingDistribution.getValue(i);
		}
		int promoters = ratingDistribution.getValue(9) + ratingDistribution.getValue(10);
		// Promoter share minus detractor share in percent; for ratings 10, 9, 5, 8: 100·2/4 −
		// 100·1/4 = 25.
		return 100.0 * promoters / ratingDistribution.getTotal() - 100.0 * detractors / ratingDistribution.getTotal();
	}

	/** Creates a CSV of the user satisfaction feedback. */
	public static String createUserSatisfactionCsv(UserSatisfactionFeedbackIndex userSatisfactionFeedbackIndex,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		PairList<String, ArrayList<UserSatisfactionFeedback>> userSatisfactionEntries = userSatisfactionFeedbackIndex
				.getAllUserSatisfactionEntries();

		StringBuilder result = new StringBuilder();
		// The header fixes the column order that each row below must follow.
		result.append("Date;Username;Full name;Rating;Feedback;Contact;E-Mail\n");

		for (int i = 0; i < userSatisfactionEntries.size(); i++) {
			String username = userSatisfactionEntries.getFirst(i);
			String fullName = "";
			// Defaults used when the username cannot be resolved: empty full name and a
			// placeholder address; the placeholder is also passed as the fallback for the user's
			// own address.
			String userEmail = "<no e-mail available>";
			Optional<User> optionalUser = userAliasLookup.resolveUser(username);
			if (optionalUser.isPresent()) {
				User user = optionalUser.get();
				userEmail = StringUtils.isEmptyOrElse(user.getEmailAddress(), userEmail);
				fullName = user.getFullName();
			}

			// Name and address are resolved once per user and shared by all of that user's rows.
			for (UserSatisfactionFeedback feedbackEntry : userSatisfactionEntries.getSecond(i)) {
				result.append(feedbackEntry.date() + ";" + username + ";" + fullName + ";" + feedbackEntry.rating()
						+ ";" + feedbackEntry.feedback() + ";" + (feedbackEntry.mayBeContacted() ? "yes" : "no") + ";"
						+ userEmail + "\n");
			}
		}
		return result.toString();
	}
}
