package com.melnevo.index.system_info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.MarkdownUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A name-value pair storing information about the Melnevo system with type-safe values.
 */
@IndexValueClass
public class SystemInfoEntry implements Serializable {

	private static final long serialVersionUID = 1;

	/** Formatter for floating point values. */
	private static final NumberFormat FORMAT = buildNumberFormat();

	@JsonProperty("name")
	private final String name;

	@JsonProperty("value")
	private final SystemInfoEntryValue value;

	/**
	 * US locale fixes the decimal point to '.', and at most one fraction digit is kept, e.g.
	 * 12.345 becomes "12.3" and 12.0 becomes "12".
	 */
	private static NumberFormat buildNumberFormat() {
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMaximumFractionDigits(1);
		format.setMinimumFractionDigits(0);
		return format;
	}

	/**
	 * Name and value are required; only the static factories create entries.
	 */
	private SystemInfoEntry(String name, SystemInfoEntryValue value) {
		this.name = Objects.requireNonNull(name, "name");
		this.value = Objects.requireNonNull(value, "value");
	}

	public static SystemInfoEntry ofString(String name, String value) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.StringValue(value));
	}

	public static SystemInfoEntry ofMarkdown(String name, @Markdown String markdown) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.MarkdownValue(markdown));
	}

	public static SystemInfoEntry ofPercentage(String name, double percentage) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.PercentageValue(percentage, formatPercentage(percentage)));
	}

	/**
	 * The description comes first with the formatted value in parentheses, e.g. "Disk (42.5 %)".
	 */
	public static SystemInfoEntry ofPercentage(String name, double percentage, String description) {
		return new SystemInfoEntry(name,
				new SystemInfoEntryValue.PercentageValue(percentage, description + " (" + formatPercentage(percentage) + ")"));
	}

	public static SystemInfoEntry ofList(String name, List<SystemInfoEntryValue> values) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.ListValue(values));
	}


	/** Formats the given number. */
	public static String format(double value) {
		// NumberFormat is not thread-safe, so the shared instance is locked for each call.
		synchronized (FORMAT) {
			return FORMAT.format(value);
		}
	}

	private static String formatPercentage(double percentage) {
		// NaN is shown as "-" instead of the formatter's NaN symbol.
		if (Double.isNaN(percentage)) {
			return "-";
		}
		return format(percentage) + " %";
	}

	public String getName() {
		return name;
	}

	public SystemInfoEntryValue getValue() {
		return value;
	}

	/**
	 * Type-safe values for system info entries. This allows to both generate a nice UI without resorting to hacky
	 * string parsing, but also ensure that every system info entry passed from Melnevo contains valid data that can
	 * be validated at compile time instead of failing at runtime.
	 *
	 * @see SystemInfoFragmentBase#convertToKeyValuePairs()
	 */
	@Schema(oneOf = { SystemInfoEntryValue.StringValue.class, SystemInfoEntryValue.MarkdownValue.class,
			SystemInfoEntryValue.PercentageValue.class, SystemInfoEntryValue.ListValue.class,
			SystemInfoEntryValue.FullSyncStateValue.class
	})
	@IndexValueClass
	public sealed interface SystemInfoEntryValue extends Serializable permits SystemInfoEntryValue.StringValue,
			SystemInfoEntryValue.MarkdownValue, SystemInfoEntryValue.PercentageValue, SystemInfoEntryValue.ListValue,
			SystemInfoEntryValue.FullSyncStateValue {

		/** System info that can be simply rendered from a string. */
		@IndexValueClass
		record StringValue(String string) implements SystemInfoEntryValue {

			/** Constructor. */
			public StringValue {
				Objects.requireNonNull(string, "string");
			}

			@Override
			public @NonNull String toString() {
				return string;
			}
		}

		/** System info that can be simply rendered from a markdown string. */
		@IndexValueClass
		record MarkdownValue(@Markdown String markdown) implements SystemInfoEntryValue {

			/** Constructor. */
			public MarkdownValue {
				Objects.requireNonNull(markdown, "markdown");
			}

			@Override
			public @NonNull String toString() {
				// Plain-text rendering drops the markdown syntax; markdown() still returns the raw
				// source.
				return MarkdownUtils.translateMarkdownToText(markdown);
			}

			@Markdown
			public String markdown() {
				return markdown;
			}

		}

		/** System info that can be simply rendered as a percentage. */
		@IndexValueClass
		record PercentageValue(double percentage, String description) implements SystemInfoEntryValue {

			/** Constructor. */
			public PercentageValue {
				Objects.requireNonNull(description, "description");
			}

			@Override
			public @NonNull String toString() {
				return description;
			}
		}

		@IndexValueClass
		/** Outputs the given nested values with brackets around them. */
		record ListValue(List<SystemInfoEntryValue> values) implements SystemInfoEntryValue {

			/** Constructor. */
			public ListValue {
				Objects.requireNonNull(values, "values");
			}

			@Override
			public @NonNull String toString() {
				// Each nested value is rendered with its own toString and the list's formatting
				// adds brackets and commas, e.g. "[a, b]".
				return values.stream().map(SystemInfoEntryValue::toString).toList().toString();
			}
		}

		/**
		 * System info that can be rendered as full sync state.
		 */
		@IndexValueClass
		record FullSyncStateValue(@Nullable Long timestamp, EFullSyncState status) implements SystemInfoEntryValue {
			@Override
			public @NonNull String toString() {
				// The timestamp is appended only when present, e.g. "DONE (1700)"; without it just
				// the status name is shown.
				return status.name() + (timestamp != null ? " (" + timestamp + ")" : "");
			}
		}

	}

}
