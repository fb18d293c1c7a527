package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IssueDescriber;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.WorkItemDescriberBase;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Describes for which keys the {@link SpecItem}s have values. */
public class SpecItemDescriber extends IssueDescriber<SpecItem> {

	/** Key to map the code references of a spec item. */
	public static final String CODE_REFERENCES_KEY = "codeReferences";

	/** Key to map the test references of a spec item. */
	public static final String TEST_REFERENCES_KEY = "testReferences";

	/** Creates an empty describer. */
	public SpecItemDescriber() {
		this(new com.melnevo.wia.SpecItemDescriber<>());
	}

	private SpecItemDescriber(com.melnevo.wia.SpecItemDescriber<SpecItem> delegate) {
		super(delegate);
		// Reference counts are filled in outside the wrapped describer, so they are marked
		// unmanaged and typed as numbers here.
		unmanagedKeys.add(CODE_REFERENCES_KEY);
		unmanagedKeys.add(TEST_REFERENCES_KEY);

		Map<String, EKeyedObjectType> mapping = new TreeMap<>();
		mapping.put(CODE_REFERENCES_KEY, EKeyedObjectType.NUMBER);
		mapping.put(TEST_REFERENCES_KEY, EKeyedObjectType.NUMBER);

		addFieldTypeMappings(mapping);
	}

	/**
	 * Also registers this item's link roles and additional field types as a side effect, so later
	 * queries on those keys know their type.
	 */
	@Override
	public List<String> getKeys(SpecItem issue) {
		List<String> result = super.getKeys(issue);
		result.addAll(issue.getLinkRoles());

		addLinkRolesMapping(issue.getLinkRoles());
		addFieldTypeMapping(issue.getAdditionalFieldNames(), issue.getAdditionalFieldTypes());

		return result;
	}

	/** Adds the given link roles to the mapping of link roles to keyed object types. */
	public void addLinkRolesMapping(Collection<String> linkRoles) {
		Map<String, EKeyedObjectType> mapping = new TreeMap<>();
		for (String linkRole : linkRoles) {
			mapping.put(linkRole, EKeyedObjectType.STRING_LIST);
		}
		addFieldTypeMappings(mapping);
	}

	/** Adds the given additionalFields to the mapping of additional fields to keyed object types. */
	private void addFieldTypeMapping(List<String> additionalFieldNames, List<String> additionalFieldTypes) {
		Map<String, EKeyedObjectType> mapping = new HashMap<>();
		if (additionalFieldTypes.isEmpty()) {
			// Without types, all fields are mapped to string
			additionalFieldNames.forEach(
					name -> mapping.put(name, EKeyedObjectType.STRING));
		} else {
			CollectionUtils.forEach(additionalFieldNames, additionalFieldTypes, (name, type) -> {
				EKeyedObjectType objectType;
				try {
					objectType = EKeyedObjectType.valueOf(type);
				} catch (IllegalArgumentException e) {
					objectType = EKeyedObjectType.STRING;
				}

				mapping.put(name, objectType);
			});

		}
		addFieldTypeMappings(mapping);
	}

	@Override
	public Function<SpecItem, String> getValueAccessor(String key) {
		return issue -> getValue(issue, key);
	}

	/**
	 * Keys the base describer cannot resolve are treated as link roles; linked item IDs are
	 * joined, e.g. "A-1, A-2". No links yields null.
	 */
	private String getValue(SpecItem issue, String key) {
		String value = super.getValueAccessor(key).apply(issue);
		if (value != null) {
			return value;
		}

		List<MelnevoIssueId> linkedSpecItems = issue.getLinkedSpecItems(key);
		if (linkedSpecItems.isEmpty()) {
			return null;
		}
		return linkedSpecItems.stream().map(MelnevoIssueId::getExternalId).collect(Collectors.joining(", "));
	}

	/**
	 * Ties on the base value are broken by the linked item lists, so link role keys still sort
	 * deterministically.
	 */
	@Override
	public Comparator<SpecItem> getValueComparator(String key) {
		return super.getValueComparator(key).thenComparing(specItem -> specItem
						.getLinkedSpecItems(key),
				CollectionUtils.getListComparator(WorkItemDescriberBase.IssueIdComparator.INSTANCE));
	}
}
