package org.solmerio.lib.commons.assessment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.Nullable;

/**
 * The review rating stored in the content of a file, as a tag {@code @Rating <COLOR>} (e.g. in a comment),
 * optionally followed by {@code Hash: <MD5>}. The hash is the hex MD5 of the content without the tag; it
 * shows whether the content was changed after the rating was given.
 */
public class Rating {

	/** Matches the rating tag, with the color as first and the optional hash as second group. */
	private static final Pattern RATING_PATTERN = Pattern
			.compile("@Rating\\s+(RED|ORANGE|YELLOW|GREEN)(?:\\s+Hash:\\s*([0-9a-fA-F]+))?");

	/** The rating stored in the content, if any. */
	private final @Nullable ETrafficLightColor storedRating;

	/** Whether the stored hash matches the content. */
	private final boolean hashMatches;

	/** Reads the rating from the content of a file. */
	public Rating(String content) {
		Matcher matcher = RATING_PATTERN.matcher(content);
		if (!matcher.find()) {
			storedRating = null;
			hashMatches = false;
			return;
		}
		storedRating = ETrafficLightColor.valueOf(matcher.group(1));
		String storedHash = matcher.group(2);
		String contentWithoutTag = content.substring(0, matcher.start()) + content.substring(matcher.end());
		hashMatches = storedHash != null && storedHash.equalsIgnoreCase(DigestUtils.md5Hex(contentWithoutTag));
	}

	/** Returns the rating stored in the content, or {@code null} if the content has no rating tag. */
	public @Nullable ETrafficLightColor getStoredRating() {
		return storedRating;
	}

	/**
	 * Returns the effective rating: the stored rating if the content is unchanged since the rating (the hash
	 * matches), otherwise {@link ETrafficLightColor#RED}.
	 */
	public ETrafficLightColor getRating() {
		if (storedRating != null && hashMatches) {
			return storedRating;
		}
		return ETrafficLightColor.RED;
	}
}
