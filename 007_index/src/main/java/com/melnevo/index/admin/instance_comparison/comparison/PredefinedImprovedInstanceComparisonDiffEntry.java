/*
 * Builds string diff entries whose local and remote values are rendered for display. When both
 * sides are present, a line-based diff finds the changed index ranges, and highlightChangeRegions
 * wraps each changed range in square brackets and Markdown-escapes every piece. A side that is
 * null shows as "<not found>". The shorter fromObject overloads fill in defaults and delegate to
 * the longest one. The onlyImprovement flag is stored and returned by isOnlyImprovement.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Diff entry of string values with {@link #onlyImprovement} to mark changes that are only improvements.
 */
@IndexValueClass
public class PredefinedImprovedInstanceComparisonDiffEntry extends InstanceComparisonDiffEntryBase<String> {

	private static final long serialVersionUID = 1L;
	/** Whether this diff is only an improvement. */
	@JsonProperty("onlyImprovement")
	protected final boolean onlyImprovement;

	/**
	 * Jackson entry point. Note that the superclass takes examples before the two values, unlike
	 * this parameter order.
	 */
	@JsonCreator
	public PredefinedImprovedInstanceComparisonDiffEntry(@JsonProperty("name") String name,
														 @JsonProperty("localValue") String localValue,
														 @JsonProperty("remoteValue") String remoteValue,
														 @JsonProperty("examples") InstanceComparisonDiffEntryExamples examples,
														 @JsonProperty("onlyImprovement") boolean onlyImprovement,
														 @JsonProperty("withinAcceptedDeviations") boolean withinAcceptedDeviations) {
		super(name, examples, localValue, remoteValue, withinAcceptedDeviations);
		this.onlyImprovement = onlyImprovement;
	}

	public static PredefinedImprovedInstanceComparisonDiffEntry fromObject(String name, Object localValue,
																		   Object remoteValue,
																		   boolean onlyImprovement) {

		// Defaults: no examples, not within accepted deviations, and whitespace ignored by the
		// next overload.
		return fromObject(name, localValue, remoteValue, InstanceComparisonDiffEntryExamples.EMPTY,
				onlyImprovement, false);
	}

	public static PredefinedImprovedInstanceComparisonDiffEntry fromObject(String name, Object localValue,
																		   Object remoteValue,
																		   InstanceComparisonDiffEntryExamples examples,
																		   boolean onlyImprovement,
																		   boolean withinAcceptedDeviations) {
		return fromObject(name, localValue, remoteValue, examples, onlyImprovement, withinAcceptedDeviations, true);
	}

	public static PredefinedImprovedInstanceComparisonDiffEntry fromObject(String name, Object localValue,
																		   Object remoteValue,
																		   InstanceComparisonDiffEntryExamples examples,
																		   boolean onlyImprovement,
																		   boolean withinAcceptedDeviations,
																		   boolean ignoreWhitespace) {
		// String.valueOf turns null into "null", but that text never reaches the entry: the null
		// checks below overwrite it.
		String local = String.valueOf(localValue);
		String remote = String.valueOf(remoteValue);
		// Diffing runs only when both sides exist, so "<not found>" is never escaped or bracketed.
		if (localValue != null && remoteValue != null) {
			DiffDescription diff = performDiff(local, remote, ignoreWhitespace);
			local = highlightChangeRegions(local, diff.getLeftChangeRegions());
			remote = highlightChangeRegions(remote, diff.getRightChangeRegions());
		}

		if (localValue == null) {
			local = "<not found>";
		}
		if (remoteValue == null) {
			remote = "<not found>";
		}

		return new PredefinedImprovedInstanceComparisonDiffEntry(name, local, remote, examples, onlyImprovement,
				withinAcceptedDeviations);
	}

	private static DiffDescription performDiff(String local, String remote, boolean ignoreWhitespace) {
		LineBasedDiffer differ = new LineBasedDiffer(ignoreWhitespace);
		return differ.performDiff(local, remote);
	}

	/**
	 * @param text The string for which changes should be marked
	 * @param changeRegions A list of indexes for which changes occur in {@code text}
	 * @return {@code text} with changes marked using square brackets
	 */
	private static String highlightChangeRegions(String text, List<Integer> changeRegions) {
		// With no changes the text is still escaped, so entries with and without highlights are
		// rendered the same way.
		if (changeRegions.isEmpty()) {
			return StringUtils.escapeMarkdownChars(text);
		}

		// Indexes come in start/end pairs into the unescaped text. Each substring is escaped
		// separately because escaping the whole text first would shift those indexes.
		Preconditions.checkArgument(changeRegions.size() % 2 == 0, "Invalid change regions given (must be even): %s",
				changeRegions);

		StringBuilder newValue = new StringBuilder();

		// Add stuff before the first changeRegion!
		newValue.append(StringUtils.escapeMarkdownChars(text.substring(0, changeRegions.get(0))));

		// For "a b c" with regions [0,1,2,3], this yields "[a]", " ", "[b]" and then " c", with
		// each text piece escaped. The merge below turns "] [" into " ", giving "[a b] c".
		for (int i = 0; i < changeRegions.size() - 1; i += 2) {
			int regionStart = changeRegions.get(i);
			int regionEnd = changeRegions.get(i + 1);

			if (i > 0) {
				int previousRegionEnd = changeRegions.get(i - 1);
				newValue.append(StringUtils.escapeMarkdownChars(text.substring(previousRegionEnd, regionStart)));
			}

			newValue.append("[");
			newValue.append(StringUtils.escapeMarkdownChars(text.substring(regionStart, regionEnd)));
			newValue.append("]");
		}

		// Add stuff after the last changeRegion!
		newValue.append(StringUtils.escapeMarkdownChars(text.substring(Iterables.getLast(changeRegions))));

		// Merge marked regions that are only separated by whitespace
		return newValue.toString().replaceAll("](\\s+)\\[", "$1");
	}

	/**
	 * Whether this diff is only an improvement.
	 */
	@Override
	public boolean isOnlyImprovement() {
		return onlyImprovement;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}

		PredefinedImprovedInstanceComparisonDiffEntry that = (PredefinedImprovedInstanceComparisonDiffEntry) o;
		return onlyImprovement == that.onlyImprovement && withinAcceptedDeviations == that.withinAcceptedDeviations
				&& Objects.equals(this.localValue, that.localValue) &&
				Objects.equals(this.remoteValue, that.remoteValue);
	}

	@Override
	public int hashCode() {
		// Like equals, this leaves out name and examples, so two entries differing only in those
		// are equal and hash alike.
		return Objects.hash(localValue, remoteValue, onlyImprovement, withinAcceptedDeviations);
	}

	@Override
	public String toString() {
		return "PredefinedImprovedInstanceComparisonDiffEntry{" +
				"onlyImprovement=" + onlyImprovement +
				", name='" + name + '\'' +
				", examples=" + examples +
				", localValue=" + localValue +
				", remoteValue=" + remoteValue +
				", withinAcceptedDeviations=" + withinAcceptedDeviations +
				'}';
	}
}
