package com.melnevo.wia;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Describes the fields of {@link SpecItem}s: those of issues plus the additional assignees and parents and the type.
 */
public class SpecItemDescriber<T extends SpecItem> extends WorkItemDescriberBase<T> {

	/** Key of the assignees besides the main one. */
	public static final String ADDITIONAL_ASSIGNEES_KEY = "additionalAssignees";

	/** Key of the parents besides the main one. */
	public static final String ADDITIONAL_PARENTS_KEY = "additionalParents";

	/** Key of the type. */
	public static final String TYPE_KEY = "type";

	/** Key of the type abbreviation. */
	public static final String TYPE_ABBREVIATION_KEY = "typeAbbreviation";

	/** Creates a describer for the fields of spec items. */
	public SpecItemDescriber() {
		addTextField(ADDITIONAL_ASSIGNEES_KEY, true, item -> joinOrNull(item.getAdditionalAssignees()));
		addTextField(ADDITIONAL_PARENTS_KEY, true,
				item -> joinOrNull(item.getAdditionalParents().stream().map(MelnevoIssueId::getExternalId).toList()));
		addTextField(TYPE_KEY, true, item -> item.getTypeInfo().getType());
		addTextField(TYPE_ABBREVIATION_KEY, true, item -> item.getTypeInfo().getTypeAbbreviation());
	}

	/** Joins the values with ", ", e.g. "A-1, A-2"; {@code null} if there are none. */
	private static @Nullable String joinOrNull(List<String> values) {
		if (values.isEmpty()) {
			return null;
		}
		return String.join(", ", values);
	}
}
