package com.melnevo.index.repository.git.common;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.solmerio.lib.commons.string.StringUtils;

/** Utility class to format annotations in the details field of the Code Insights/Dev Insights reports. */
public class AnnotationOutputDetailsCreator<T> {

	/** Suffix to indicate more findings if there is no more space for detailed annotations. */
	private static final String AND_MORE_SUFFIX = "\nand more ...";
	/**
	 * This holds the lowercased name and is used only in the no-details text.
	 */
	private final String annotationItemName;
	private final int maxTextLength;
	private final Function<T, String> annotationItemDetailsCreator;

	/**
	 * @param annotationItemName             the singular name for the type of item the details creator handles.
	 * @param annotationItemDetailsCreator   function to create the line markdown from a single annotation item
	 * @param maxTextLength                  the maximum allowed length after which we cut off the output and use
	 *                                       {@link #AND_MORE_SUFFIX}
	 */
	public AnnotationOutputDetailsCreator(String annotationItemName,
										  Function<T, String> annotationItemDetailsCreator, int maxTextLength) {
		// The name is lowercased so it reads inline, as in "There are no finding details to show."
		this.annotationItemName = annotationItemName.toLowerCase();
		this.annotationItemDetailsCreator = annotationItemDetailsCreator;
		this.maxTextLength = maxTextLength;
	}

	/**
	 * Returns the text of the details field of the report metadata created from given red and yellow annotation items list
	 * with sections separated by the provided titles.
	 */
	public String createWithSeparatedItems(List<T> redItems, List<T> yellowItems,
										   String redSectionTitle, String yellowSectionTitle) {
		// The whole text is replaced by the no-details text only when both lists are empty.
		return create(() -> redItems.isEmpty() && yellowItems.isEmpty(),
				builder -> addSeparatedAnnotationItems(builder, redItems, yellowItems, redSectionTitle,
						yellowSectionTitle));
	}

	private void addSeparatedAnnotationItems(StringBuilder builder, List<T> redItems,
											 List<T> yellowItems, String redSectionTitle, String yellowSectionTitle) {
		// If the red items already hit the limit, the yellow section is skipped so that only one
		// "and more" suffix is written.
		boolean textLimitNotReached = true;
		if (!redItems.isEmpty()) {
			// The red header is appended without a length check, so it counts toward the limit but
			// is never cut.
			builder.append("### ").append(redSectionTitle).append(" to be fixed before merging\n");
			textLimitNotReached = addAnnotationItems(redItems, builder);
		}
		if (textLimitNotReached && !yellowItems.isEmpty()) {
			// The yellow header goes through the length check; if it does not fit, the suffix is
			// written and no yellow items follow.
			if (addTextWithMaxLengthCheck(builder, "### " + yellowSectionTitle +
					" that may be fixed after merging\n")) {
				addAnnotationItems(yellowItems, builder);
			}
		}
	}

	/**
	 * Returns the text of the details field of the report metadata created from given annotation items list
	 * with a single section based on the given title.
	 */
	public String createWithCombinedItems(List<T> items, String sectionTitle) {
		return create(items::isEmpty, builder -> {
			// This header is not length-checked, so a title longer than the limit makes the state
			// check in create fail.
			builder.append("### ").append(StringUtils.capitalize(sectionTitle)).append("\n");
			addAnnotationItems(items, builder);
		});
	}

	/** Returns the details based on the provided validation and the created details text. */
	private String create(Supplier<Boolean> isEmpty, Consumer<StringBuilder> itemDetailsCreator) {
		if (isEmpty.get()) {
			return getNoDetailsText(annotationItemName);
		}
		StringBuilder builder = new StringBuilder();
		itemDetailsCreator.accept(builder);
		// Only the headers bypass the length checks, so this check fails when a header alone
		// exceeds the limit.
		Preconditions.checkState(builder.length() <= maxTextLength,
				"Details text is longer than text field limit.");
		return builder.toString();
	}

	/**
	 * Returns the text used for the details field of the report metadata in case there are no annotation items to show.
	 *
	 * @param itemName the item name for which there are no details to show.
	 */
	public static String getNoDetailsText(String itemName) {
		return "There are no " + itemName + " details to show.";
	}

	/** Adds the annotation items (one per line) to the builder and stops after hitting max text limit. */
	private boolean addAnnotationItems(List<T> items, StringBuilder builder) {
		for (T item : items) {
			String nextLine = annotationItemDetailsCreator.apply(item);
			// The first line that does not fit ends the loop, so later shorter items are never
			// tried; order sets priority.
			if (!addTextWithMaxLengthCheck(builder, nextLine)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the provided text to the builder if that does not make it longer than {@link #maxTextLength}.
	 *
	 * @param builder    the used builder
	 * @param textToAdd  the new text
	 * @return <code>false</code>, if the text was too long to add. <code>true</code> otherwise.
	 */
	private boolean addTextWithMaxLengthCheck(StringBuilder builder, String textToAdd) {
		// Room for the suffix is kept in reserve. With a limit of 100 and a 13-character suffix, a
		// text may grow only to 87 characters, so adding the suffix still stays within 100.
		if (builder.length() + textToAdd.length() > maxTextLength - AND_MORE_SUFFIX.length()) {
			// The suffix is appended on every failed add, so callers must stop after the first
			// false to avoid writing it twice.
			builder.append(AND_MORE_SUFFIX);
			return false;
		}
		builder.append(textToAdd);
		return true;
	}

}
