package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Defines fields that all work items have by default (excluding custom fields). Some of these fields are not always
 * filled out depending on the work item type, e.g. fields like 'resolution' and 'plannedIn'.
 */
public enum EPolarionDefaultWorkItemField {
	/**
	 * Each constant holds the Polarion field name. Adding one also adds it to the lists built from
	 * all constants below.
	 */
	ID("id"),
	TITLE("title"),
	DESCRIPTION("description"),
	AUTHOR("author"),
	CREATED("created"),
	UPDATED("updated"),
	ASSIGNEE("assignee"),
	SEVERITY("severity"),
	STATUS("status"),
	CATEGORIES("categories"),
	LINKED_WORK_ITEMS("linkedWorkItems"),
	LINKED_WORK_ITEMS_DERIVED("linkedWorkItemsDerived"),
	RESOLUTION("resolution"),
	TYPE("type"),
	/**
	 * The Polarion field for the document is named "module".
	 */
	DOCUMENT_NAME("module"),
	PLANNED_IN("plannedIn");

	private final String polarionFieldName;

	EPolarionDefaultWorkItemField(String polarionFieldName) {
		this.polarionFieldName = polarionFieldName;
	}

	public String getPolarionFieldName() {
		return polarionFieldName;
	}

	/**
	 * Returns a string array of the Polarion field names of all enum values.
	 */
	public static String[] valuesAsArray() {
		return getPolarionFieldNamesStream().toArray(String[]::new);
	}

	/**
	 * Returns a list of the Polarion field names of all enum values.
	 */
	public static List<String> valuesAsList() {
		return getPolarionFieldNamesStream().collect(Collectors.toList());
	}

	private static Stream<String> getPolarionFieldNamesStream() {
		return Stream.of(EPolarionDefaultWorkItemField.values())
				.map(EPolarionDefaultWorkItemField::getPolarionFieldName);
	}

}
