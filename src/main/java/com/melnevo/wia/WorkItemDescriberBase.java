package com.melnevo.wia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jsoup.Jsoup;
import org.jspecify.annotations.Nullable;

/**
 * Describes the fields (keys) of work items: which keys an item has, how to read their values as text and how to
 * sort items by them. Besides the fixed fields of {@link MelnevoIssue}, every additional (custom) field of an item is
 * a key. Subclasses register the fields of more specific item types.
 */
public class WorkItemDescriberBase<T extends MelnevoIssue> {

	/** Key of the item id. */
	public static final String ID_KEY = "id";

	/** Key of the subject. */
	public static final String SUBJECT_KEY = "subject";

	/** Key of the assignee. */
	public static final String ASSIGNEE_KEY = "assignee";

	/** Key of the author. */
	public static final String AUTHOR_KEY = "author";

	/** Key of the description. */
	public static final String DESCRIPTION_KEY = "description";

	/** Key of the creation time. */
	public static final String CREATED_KEY = "created";

	/** Key of the last update time. */
	public static final String UPDATED_KEY = "updated";

	/** Key of the status. */
	public static final String STATUS_KEY = "status";

	/** Key of the closed flag. */
	public static final String CLOSED_KEY = "closed";

	/** Key of the URL. */
	public static final String URL_KEY = "url";

	/** Key of the parent id. */
	public static final String PARENT_KEY = "parent";

	/** The describers of the fixed fields, in key order. */
	private final Map<String, IValueDescriber<T>> valueDescribers = new LinkedHashMap<>();

	/** The comparators of the fixed fields. */
	private final Map<String, Comparator<T>> valueComparators = new LinkedHashMap<>();

	/** The fixed keys that hold technical data (ids, times, people, states) rather than natural language text. */
	private final Set<String> technicalKeys = new HashSet<>();

	/** Creates a describer for the fields of {@link MelnevoIssue}. */
	public WorkItemDescriberBase() {
		addField(ID_KEY, true, issue -> issue.getId().getExternalId(),
				Comparator.comparing(MelnevoIssue::getId, IssueIdComparator.INSTANCE));
		addTextField(SUBJECT_KEY, false, MelnevoIssue::getSubject);
		addTextField(ASSIGNEE_KEY, true, MelnevoIssue::getAssignee);
		addTextField(AUTHOR_KEY, true, MelnevoIssue::getAuthor);
		addTextField(DESCRIPTION_KEY, false, MelnevoIssue::getDescription);
		addField(CREATED_KEY, true, issue -> String.valueOf(issue.getCreated()),
				Comparator.comparingLong(MelnevoIssue::getCreated));
		addField(UPDATED_KEY, true, issue -> String.valueOf(issue.getUpdated()),
				Comparator.comparingLong(MelnevoIssue::getUpdated));
		addTextField(STATUS_KEY, true, MelnevoIssue::getStatus);
		addField(CLOSED_KEY, true, issue -> String.valueOf(issue.isClosed()),
				Comparator.comparing(MelnevoIssue::isClosed));
		addTextField(URL_KEY, true, MelnevoIssue::getUrl);
		addField(PARENT_KEY, true, issue -> issue.getParentId().map(MelnevoIssueId::getExternalId).orElse(null),
				Comparator.comparing(issue -> issue.getParentId().orElse(null),
						Comparator.nullsFirst(IssueIdComparator.INSTANCE)));
	}

	/**
	 * Registers a fixed field whose value is text, compared case-insensitively with items without value first.
	 */
	protected void addTextField(String key, boolean technical, Function<? super T, @Nullable String> getter) {
		addField(key, technical, getter,
				Comparator.comparing(getter, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
	}

	/** Registers a fixed field with its value (as text) and comparator. */
	protected void addField(String key, boolean technical, Function<? super T, @Nullable String> getter,
			Comparator<T> comparator) {
		valueDescribers.put(key, new IValueDescriber<>() {
			@Override
			public String getExactKeyName(T item) {
				return key;
			}

			@Override
			public @Nullable String getValue(T item, ETextValueMode mode) {
				return applyTextValueMode(getter.apply(item), mode);
			}
		});
		valueComparators.put(key, comparator);
		if (technical) {
			technicalKeys.add(key);
		}
	}

	/** Returns all keys of the given item: the fixed fields followed by its additional fields. Mutable. */
	public List<String> getKeys(T item) {
		List<String> keys = new ArrayList<>(valueDescribers.keySet());
		keys.addAll(item.getAdditionalFieldNames());
		return keys;
	}

	/**
	 * Returns the keys of the given item that hold natural language text, i.e. all keys except the technical ones
	 * such as ids, times, people and states. Mutable.
	 */
	public List<String> getNonTechnicalKeys(T item) {
		List<String> keys = getKeys(item);
		keys.removeAll(technicalKeys);
		return keys;
	}

	/** Returns the accessor of the value of the given key in the given text mode; values may be {@code null}. */
	public BiFunction<T, ETextValueMode, @Nullable String> getValueAccessor(String key) {
		return getValueDescriber(key)::getValue;
	}

	/**
	 * Returns the comparator for the given key, or {@code null} if the key is not a fixed field (e.g. an additional
	 * field, whose type is not known here).
	 */
	public @Nullable Comparator<T> getValueComparator(String key) {
		return valueComparators.get(key);
	}

	/**
	 * Returns the describer of the given key. Keys that are no fixed field denote additional fields, whose names are
	 * matched ignoring case.
	 */
	public IValueDescriber<T> getValueDescriber(String key) {
		IValueDescriber<T> describer = valueDescribers.get(key);
		if (describer != null) {
			return describer;
		}
		return new IValueDescriber<>() {
			@Override
			public String getExactKeyName(T item) {
				return item.getAdditionalFieldNames().stream().filter(key::equalsIgnoreCase).findFirst().orElse(key);
			}

			@Override
			public @Nullable String getValue(T item, ETextValueMode mode) {
				return applyTextValueMode(item.getAdditionalFieldValue(getExactKeyName(item)), mode);
			}
		};
	}

	/** Returns the value converted to the given text mode. */
	private static @Nullable String applyTextValueMode(@Nullable String value, ETextValueMode mode) {
		if (value == null || mode == ETextValueMode.RAW) {
			return value;
		}
		return Jsoup.parse(value).text();
	}

	/** Describes the value of one key of work items. */
	public interface IValueDescriber<T> {

		/** Returns the name of the key exactly as the given item spells it. */
		String getExactKeyName(T item);

		/** Returns the value of the key for the given item in the given text mode, or {@code null} if it has none. */
		@Nullable
		String getValue(T item, ETextValueMode mode);
	}

	/** Compares issue ids by connector, then by external id. */
	public static final class IssueIdComparator implements Comparator<MelnevoIssueId> {

		/** The singleton instance. */
		public static final IssueIdComparator INSTANCE = new IssueIdComparator();

		private IssueIdComparator() {
			// singleton
		}

		@Override
		public int compare(MelnevoIssueId id1, MelnevoIssueId id2) {
			return Comparator.comparing(MelnevoIssueId::getConnectorId).thenComparing(MelnevoIssueId::getExternalId)
					.compare(id1, id2);
		}
	}
}
