package com.melnevo.index.repository.git.common;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A generator for common vote output details text. It provides helper methods for formatting vote items in a
 * standardized way.
 */
public class VoteOutputDetailsCreator<T> {
	private static final String AND_MORE_SUFFIX = "\nand more ...";
	private final String voteItemName;
	private final int maxTextLength;

	private final Function<T, String> voteItemDetailsCreator;

	public VoteOutputDetailsCreator(String voteItemName, Function<T, String> voteItemDetailsCreator,
									int maxTextLength) {
		// Lowercased because the name is embedded mid-sentence in the no-details text.
		this.voteItemName = voteItemName.toLowerCase();
		this.voteItemDetailsCreator = voteItemDetailsCreator;
		this.maxTextLength = maxTextLength;
	}

	/**
	 * Creates a details text with separate red and yellow sections.
	 */
	public String createWithSeparatedItems(List<T> redItems, List<T> yellowItems, String redSectionTitle,
										   String yellowSectionTitle) {
		return create(() -> redItems.isEmpty() && yellowItems.isEmpty(),
				builder -> addSeparatedVoteItems(builder, redItems, yellowItems, redSectionTitle, yellowSectionTitle));
	}

	private void addSeparatedVoteItems(StringBuilder builder, List<T> redItems, List<T> yellowItems,
									   String redSectionTitle, String yellowSectionTitle) {
		boolean textLimitNotReached = true;
		if (!redItems.isEmpty()) {
			builder.append("### ").append(redSectionTitle).append(" to be fixed before merging\n");
			textLimitNotReached = addVoteItems(redItems, builder);
		}
		// Once the limit is hit the suffix has been appended, so the yellow section is skipped
		// entirely to avoid a second suffix.
		if (textLimitNotReached && !yellowItems.isEmpty()) {
			if (addTextWithMaxLengthCheck(builder,
					"### " + yellowSectionTitle + " that may be fixed after merging\n")) {
				addVoteItems(yellowItems, builder);
			}
		}
	}

	/**
	 * Creates a details text with a combined list of all voting-relevant items.
	 */
	public String createWithCombinedItems(List<T> items, String sectionTitle) {
		return create(items::isEmpty, builder -> {
			builder.append("### ").append(StringUtils.capitalize(sectionTitle)).append("\n");
			addVoteItems(items, builder);
		});
	}

	/**
	 * An empty input yields the fixed no-details text instead of an empty section.
	 */
	private String create(Supplier<Boolean> isEmpty, Consumer<StringBuilder> itemDetailsCreator) {
		if (isEmpty.get()) {
			return getNoDetailsText(voteItemName);
		}
		StringBuilder builder = new StringBuilder();
		itemDetailsCreator.accept(builder);
		// Holds because every append goes through the length check that reserves space for the
		// suffix, except the unchecked headers, which must fit within the limit.
		Preconditions.checkState(builder.length() <= maxTextLength,
				"Details text is longer than text field limit.");
		return builder.toString();
	}

	/**
	 * Returns the text for no details for the given voteItemName.
	 */
	public static String getNoDetailsText(String voteItemName) {
		return "There are no " + voteItemName + " details to show.";
	}

	/**
	 * Adds the vote items to the builder and abbreviates it with {@link #AND_MORE_SUFFIX} if the maximum length is
	 * reached.
	 *
	 * @return true if the maximum length was not reached, false otherwise.
	 */
	private boolean addVoteItems(List<T> items, StringBuilder builder) {
		for (T item : items) {
			String nextLine = voteItemDetailsCreator.apply(item);
			if (!addTextWithMaxLengthCheck(builder, nextLine)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds text to the builder if the resulting text does not exceed {@link #maxTextLength} (- length of
	 * {@link #AND_MORE_SUFFIX}).
	 */
	private boolean addTextWithMaxLengthCheck(StringBuilder builder, String textToAdd) {
		// Room for the suffix is always kept, so the builder never exceeds maxTextLength as long
		// as every added text fits. With a limit of 100 and a 13-character suffix, text is added
		// only while the total stays at or below 87.
		if (builder.length() + textToAdd.length() > maxTextLength - AND_MORE_SUFFIX.length()) {
			builder.append(AND_MORE_SUFFIX);
			return false;
		}
		builder.append(textToAdd);
		return true;
	}
}
