/*
 * Tells the keyed index how to identify, list, read and sort issue fields. Ids are the issue's
 * internal id. Keys, value accessors and standard comparators come from a WorkItemDescriberBase
 * delegate, with the "description" key dropped and values read in RAW text mode. Fields the
 * delegate has no comparator for are sorted as additional field strings, using a comparator chosen
 * from the key's type.
 */
package com.melnevo.index.issues;

import com.melnevo.wia.ETextValueMode;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.WorkItemDescriberBase;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Describer for issues. */
public class IssueDescriber<T extends MelnevoIssue> extends KeyedObjectDescriberBase<T> {

	private final WorkItemDescriberBase<T> delegate;

	/** Fields excluded from the keys. */
	private static final Set<String> FILTERED_KEYS = Set.of("description");

	/** Constructor. */
	public IssueDescriber() {
		this(new WorkItemDescriberBase<>());
	}

	/**
	 * Lets subclasses pass a delegate suited to a specific issue type.
	 */
	protected IssueDescriber(WorkItemDescriberBase<T> delegate) {
		this.delegate = delegate;
	}

	@Override
	public String getId(T issue) {
		return getId(issue.getId());
	}

	/**
	 * Returns the index id. MelnevoIssues are uniquely identified by their
	 * connector id and the internal id of the issue. The actual id its self is
	 * globally unique and hence sufficient.
	 */
	public static String getId(MelnevoIssueId id) {
		return id.getInternalId();
	}

	/**
	 * A non-empty relativeId that is not already an internal id is taken as an external id of the
	 * same connector as objectId. The result is objectId's issue id with its external id replaced.
	 * Empty, null or already-internal ids are returned unchanged.
	 */
	public String ensureIsAbsoluteId(String objectId, String relativeId) {
		if (!StringUtils.isEmpty(relativeId) && !MelnevoIssueId.isValidInternalId(relativeId)) {
			return MelnevoIssueId.fromInternalId(objectId).withExternalId(relativeId).getInternalId();
		}
		return relativeId;
	}

	@Override
	public List<String> getKeys(T issue) {
		List<String> keys = delegate.getKeys(issue);
		// This modifies the list returned by the delegate in place.
		keys.removeAll(FILTERED_KEYS);
		return keys;
	}

	@Override
	public Function<T, String> getValueAccessor(String key) {
		// The delegate's accessor is looked up again on every call of the returned function.
		return t -> delegate.getValueAccessor(key).apply(t, ETextValueMode.RAW);
	}

	public Comparator<T> getValueComparator(String key) {
		Comparator<T> valueComparator = delegate.getValueComparator(key);
		// A null comparator from the delegate marks a key it cannot sort. Such values are read as
		// additional field strings, and missing values sort first.
		if (valueComparator == null) {
			return Comparator.comparing(
					issue -> issue.getAdditionalFieldValue(key),
					Comparator.nullsFirst(getAdditionalFieldComparator(key)));
		}
		return valueComparator;
	}

	private Comparator<String> getAdditionalFieldComparator(String key) {
		EKeyedObjectType type = this.getType(key);
		return switch (type) {
			case NUMBER -> numberComparator();
			case NUMBER_LIST -> listComparator(numberComparator());
			case STRING_LIST -> listComparator(stringComparator());
			// Dates and maps are compared as lower-cased strings.
			case DATE, NUMBER_MAP, STRING_MAP, STRING -> stringComparator();
		};
	}

	private static Comparator<String> listComparator(Comparator<String> elementComparator) {
		// Values are split at commas and compared as lists, element by element, using the given
		// element comparator.
		return Comparator.comparing(
				value -> StringUtils.splitToList(value, ","),
				CollectionUtils.getListComparator(elementComparator)
		);
	}

	private static Comparator<String> stringComparator() {
		return Comparator.comparing(String::toLowerCase);
	}

	private static Comparator<String> numberComparator() {
		// Empty strings become null and sort first. Other values are parsed as BigDecimal, so "9"
		// sorts before "10", and a non-numeric value makes the BigDecimal constructor throw
		// NumberFormatException.
		return Comparator.comparing(
				// keep empty field values before others when sorting:
				StringUtils::nullIfEmpty,
				Comparator.nullsFirst(
						Comparator.comparing(BigDecimal::new)
				)
		);
	}

}
