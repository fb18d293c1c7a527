/*
 * Rewrites merge request descriptions: it keeps one marker-delimited block of badges in the
 * description and adds or updates a comment limit warning inside that block. Warning templates use
 * %s placeholders and are turned into regexes, so an earlier warning with different values can be
 * found and replaced. Badge updates go through a caller-supplied consumer that is only called when
 * the trimmed text actually changes.
 */
package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

public class MergeRequestAnnotationUtils {

	/** Checks if the commentLimitWarning was already posted. */
	@VisibleForTesting
	public static boolean descriptionContainsCommentLimitWarning(String description, String template) {
		Pattern matchingPattern = templateStringToPattern(template);
		return matchingPattern.matcher(description).find();
	}

	/** Converts the commentLimitWarning template to a regex pattern */
	private static Pattern templateStringToPattern(String template) {
		// The template is split at each %s, each literal piece is regex-quoted, and the pieces are
		// joined with a lazy wildcard; DOTALL lets a placeholder value span line breaks. For
		// example, Limit of %s comments reached matches Limit of 50 comments reached. Because
		// split drops trailing empty strings, a placeholder at the very end adds no trailing
		// wildcard.
		List<String> split = Arrays.stream(template.split("%s")).map(Pattern::quote).toList();
		return Pattern.compile(String.join(".*?", split), Pattern.DOTALL);
	}

	/** Updates the comment limit warning with the new comment limit warning. */
	private static String updateCommentLimitWarning(String oldDescription, String newCommentLimitWarning,
			String templateToReplace) {
		// An identical warning already in the description is kept as is; otherwise only the first
		// text matching the template is replaced.
		if (oldDescription.contains(newCommentLimitWarning)) {
			return oldDescription;
		}
		Pattern patternFromTemplate = templateStringToPattern(templateToReplace);
		return patternFromTemplate.matcher(oldDescription).replaceFirst(newCommentLimitWarning);
	}

	/** Updates the merge request description with the given Melnevo badges */
	public static void updateDescription(String oldDescription, String melnevoBadges, String startMarker,
			String endMarker, boolean badgeAtTopPosition, ConsumerWithTwoExceptions<String,
			ServiceCallException, StorageException> updateDescription) throws ServiceCallException, StorageException {
		// The markers are trimmed before quoting, so surrounding whitespace does not prevent a
		// match. The greedy wildcard with DOTALL spans from the first start marker to the last end
		// marker.
		Pattern oldBadgesPattern = Pattern.compile(Pattern.quote(startMarker.trim())
				+ ".*" + Pattern.quote(endMarker.trim()), Pattern.DOTALL);
		updateDescription(oldDescription, melnevoBadges,
				startMarker, endMarker, oldBadgesPattern,
				badgeAtTopPosition, updateDescription);
	}

	/** Updates the merge request description with the given Melnevo badges */
	public static void updateDescription(String oldDescription, String melnevoBadges, String startMarker,
			String endMarker, Pattern oldBadgesPattern, boolean badgeAtTopPosition, ConsumerWithTwoExceptions<String,
			ServiceCallException, StorageException> updateDescription) throws ServiceCallException, StorageException {
		if (oldDescription == null) {
			oldDescription = "";
		}

		String newDescription;
		// Empty badges remove any existing marker block; otherwise the badges are wrapped in the
		// markers with blank lines between them.
		if (StringUtils.isEmpty(melnevoBadges)) {
			newDescription = oldBadgesPattern.matcher(oldDescription).replaceAll("");
		} else {
			String melnevoBadgesWithMarkers = startMarker + "\n\n" + melnevoBadges + "\n\n" + endMarker;
			newDescription = getMergeRequestDescriptionWithBadge(oldDescription, oldBadgesPattern,
					melnevoBadgesWithMarkers, badgeAtTopPosition);
		}

		// Only text that differs after trimming is sent, so whitespace-only changes never trigger
		// a service call; the consumer may throw ServiceCallException or StorageException.
		if (!newDescription.trim().equals(oldDescription.trim())) {
			updateDescription.accept(newDescription);
		}
	}

	/** Adds the comment limit warning to the description */
	public static String compileDescriptionWithLimitCommentWarning(String commentLimitWarningExceededMessage, String oldDescription,
			String startMarker, String endMarker, String commentLimitWarningTemplate) {
		if (oldDescription == null) {
			oldDescription = "";
		}
		// With no matching warning, the method depends on whether the markers are present: if
		// between yields null, a new marker block holding the warning is put before the whole
		// description, and otherwise the warning and a blank line are inserted just before the end
		// marker, keeping the existing text in the block.
		if (descriptionContainsCommentLimitWarning(oldDescription, commentLimitWarningTemplate)) {
			return updateCommentLimitWarning(oldDescription, commentLimitWarningExceededMessage, commentLimitWarningTemplate);
		} else {
			String textBetweenMarkers = StringUtils.between(oldDescription, startMarker, endMarker);
			if (textBetweenMarkers == null) {
				return String.format("%s\n%s\n%s\n%s", startMarker, commentLimitWarningExceededMessage, endMarker, oldDescription);
			} else {
				return StringUtils.getFirstPart(oldDescription, startMarker) + startMarker + textBetweenMarkers +
						commentLimitWarningExceededMessage + "\n\n" + endMarker +
						StringUtils.getLastPart(oldDescription, endMarker);
			}
		}
	}

	private static String getMergeRequestDescriptionWithBadge(String description, Pattern oldBadgesPattern,
			String melnevoBadgesWithMarkers, boolean badgeAtTopPosition) {
		Matcher oldBadgesMatcher = oldBadgesPattern.matcher(description);
		// quoteReplacement makes dollar signs and backslashes in the badges literal rather than
		// group references. Every match is replaced.
		if (oldBadgesMatcher.find()) {
			// replace the old badges between the markers with the new ones
			return oldBadgesMatcher.replaceAll(Matcher.quoteReplacement(melnevoBadgesWithMarkers));
		}

		// With no old block, the trimmed description gets the block before or after it, separated
		// by a blank line.
		description = description.trim();
		if (badgeAtTopPosition) {
			return melnevoBadgesWithMarkers + "\n\n" + description;
		}
		return description + "\n\n" + melnevoBadgesWithMarkers;
	}
}
