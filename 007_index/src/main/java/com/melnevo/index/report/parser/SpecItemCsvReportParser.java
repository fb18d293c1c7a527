/*
 * Turns each CSV row of a requirements export into a SpecItem and keeps them in a list that
 * convertToImportInfos hands over as one import info stored under CODE_PATH_KEY. The common issue
 * columns are read by the inherited parseIssue. The five trailing columns (additional assignees,
 * link roles, linked requirements, type and type abbreviation) are read here by fixed position.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoSpecItems;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.reportparser.parser.ReportParserException;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Parser for CSV report format containing SpecItems (requirements) information. */
public class SpecItemCsvReportParser extends IssueCsvReportParserBase {

	/** The expected columns of the CSV header. */
	private static final List<String> HEADER_FORMAT = Arrays.asList("id", "subject", "assignee", "author",
			"description", "created", "updated", "status", "closed", "url", "additional_assignees", "linkRoles",
			"linkedRequirements", "type", "typeAbbreviation");

	/** We use this key when storing the non-code element, as it does not belong to a directory. */
	public static final String CODE_PATH_KEY = "-csv-spec-items-";
	/**
	 * Filled by addItem. resetState replaces it with a new list rather than clearing it, so a list
	 * already passed on by convertToImportInfos is not emptied by a later parse.
	 */
	private List<SpecItem> specItems = new ArrayList<>();

	@Override
	protected void resetState() {
		super.resetState();
		specItems = new ArrayList<>();
	}

	@Override
	protected List<String> getHeaderFormat() {
		return HEADER_FORMAT;
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return new ExternalAnalysisImportInfos(new ExternalAnalysisImportInfoSpecItems(CODE_PATH_KEY, specItems,
				connectorId));
	}

	@Override
	protected void addItem(List<String> row, List<String> header) throws ReportParserException {
		specItems.add(this.parseSpecItem(row, header));
	}

	/** Parses a spec item out of the given CSV row and column headers. */
	private SpecItem parseSpecItem(List<String> row, List<String> header) throws ReportParserException {
		MelnevoIssue issue = this.parseIssue(row, header);
		// Every additional field is typed as "String", one entry per additional field name, so the
		// names, values and types lists line up by index.
		List<String> additionalTypes = CollectionUtils.repeat(index -> "String",
				issue.getAdditionalFieldNames().size());
		// A present parent id becomes a one-element list of its external id; without a parent the
		// list is empty.
		List<String> parentIds = issue.getParentId().map(MelnevoIssueId::getExternalId).map(List::of)
				.orElseGet(Collections::emptyList);
		SpecItem.SpecItemBuilder specItemBuilder = new SpecItem.SpecItemBuilder(issue.getId(), issue.getCreated(),
				issue.getAdditionalFieldNames(), issue.getAdditionalFieldValues(), additionalTypes, issue.getUrl(),
				parentIds);

		specItemBuilder = specItemBuilder.assignee(issue.getAssignee()).author(issue.getAuthor())
				.description(issue.getDescription()).status(issue.getStatus()).subject(issue.getSubject())
				.updated(issue.getUpdated());

		// Indices 10 to 14 are the positions of additional_assignees, linkRoles,
		// linkedRequirements, type and typeAbbreviation in HEADER_FORMAT, so reordering that list
		// means changing these indices too.
		String additionalAssignees = row.get(10);
		List<String> parsedAdditionalAssignees = StringUtils.splitToList(additionalAssignees, ";");
		specItemBuilder.additionalAssignees(parsedAdditionalAssignees);
		String linkRoles = row.get(11);
		List<String> parsedLinkRoles = StringUtils.splitToList(linkRoles, ";");
		String linkedSpecItems = row.get(12);
		// Groups are separated by ';' and ids inside a group by ','; for example "R1,R2;R3" gives
		// [[R1, R2], [R3]]. linkRoles is split on ';' the same way, so the i-th group sits beside
		// the i-th role.
		List<List<String>> parsedLinkedSpecItems = StringUtils.splitToList(linkedSpecItems, ";").stream()
				.map(items -> StringUtils.splitToList(items, ",")).collect(Collectors.toList());

		String type = row.get(13);
		String typeAbbreviation = row.get(14);

		specItemBuilder.linkedSpecItems(parsedLinkRoles, parsedLinkedSpecItems)
				.typeInfo(new MelnevoIssueTypeInfo(type, typeAbbreviation));

		return specItemBuilder.build();
	}

}
