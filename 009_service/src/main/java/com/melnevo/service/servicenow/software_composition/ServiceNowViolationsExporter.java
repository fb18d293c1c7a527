/*
 * Builds the ServiceNow export items for a project's SCA violations on the given branches. export
 * hands the branches to a ServiceNowViolationsRetriever, runs the result through the caller's
 * filters in order, loads the external properties for all remaining violation ids in one index
 * call, and turns each item into a ServiceNowExportItem. The vulnerability attached to an item
 * supplies the description and, through getCveInfo and parseCvssV3Score, an optional CVE id with
 * its score. The build of the violation supplies the link back to the violations view.
 */
package com.melnevo.service.servicenow.software_composition;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.CveInfo;
import com.melnevo.index.servicenow.EServiceNowItemType;
import com.melnevo.index.servicenow.ServiceNowCveInfo;
import com.melnevo.index.servicenow.ServiceNowExportItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * <p>
 * Provides the detailed information for the Melnevo ServiceNow Integration to export SCA Vulnerabilities. The export
 * items are only returned as a list. They are then pulled by the connector, i.e. this service does not push them.
 */
public class ServiceNowViolationsExporter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ServerOptionIndex serverOptionIndex;
	private final ProjectStorageSystem projectStorageSystem;
	/**
	 * Project whose storage the violations are read from; it also goes into every link and log
	 * message, whereas export takes the project id written into the export items as a separate
	 * argument.
	 */
	private final PublicProjectId primaryPublicProjectId;

	public ServiceNowViolationsExporter(ServerOptionIndex serverOptionIndex,
			ProjectStorageSystem projectStorageSystem, PublicProjectId primaryPublicProjectId) {
		this.serverOptionIndex = serverOptionIndex;
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
	}

	public List<ServiceNowExportItem> export(Collection<String> branches, PublicProjectId serviceNowExportProjectId,
			IServiceNowViolationItemFilter... filters) throws StorageException {
		ServiceNowViolationsRetriever retriever = new ServiceNowViolationsRetriever(projectStorageSystem,
				primaryPublicProjectId);
		// The retriever is created per call and holds nothing beyond its constructor arguments.
		List<ServiceNowViolationItem> violationItems = retriever.retrieve(branches);
		violationItems = applyFilters(violationItems, Arrays.asList(filters));

		List<String> violationIds = violationItems.stream().map(ServiceNowViolationItem::violation)
				.map(CompositionViolation::getId).toList();
		var index = projectStorageSystem.openProjectIndex(ExternalPropertiesIndex.class, null);
		// Ids with no stored properties give null from this map, and that null is passed on into
		// the export item.
		Map<String, ExternalProperties> externalPropertiesById = index.getViolationProperties(violationIds);
		// The base URL is read once and shared by the links of all items.
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);

		List<ServiceNowExportItem> items = new ArrayList<>();
		for (var item : violationItems) {
			CompositionViolation violation = item.violation();
			CompositionVulnerability vulnerability = item.vulnerability();
			// Without a matched vulnerability an item is still exported, with an empty description
			// and no CVE information.
			String description = "";
			ServiceNowCveInfo cveInfo = null;
			if (vulnerability != null) {
				description = vulnerability.description();
				cveInfo = getCveInfo(primaryPublicProjectId, violation, vulnerability);
			}
			String id = violation.getId();
			items.add(ServiceNowExportItem.from(serviceNowExportProjectId, EServiceNowItemType.VIOLATION, id,
					violation.getVulnerabilityId(), violation.summary, description, violation.severity,
					externalPropertiesById.get(id), createLink(baseUrl, primaryPublicProjectId, item), cveInfo,
					getExclusionState(item)));
		}
		return items;
	}

	private static List<ServiceNowViolationItem> applyFilters(List<ServiceNowViolationItem> items,
			List<IServiceNowViolationItemFilter> filters) {
		// Copies the input so the first filter gets a mutable ArrayList even when the retriever
		// returned an immutable empty list; with no filters this copy is returned.
		List<ServiceNowViolationItem> filteredItems = new ArrayList<>(items);
		for (var filter : filters) {
			// Each filter receives the previous filter's output, so filters run in the order the
			// caller passed them.
			filteredItems = filter.apply(filteredItems);
		}
		return filteredItems;
	}

	private static @Nullable String getExclusionState(ServiceNowViolationItem item) {
		if (item.exclusionState() == null) {
			return null;
		}
		return item.exclusionState().getHumanReadable();
	}

	private static @Nullable ServiceNowCveInfo getCveInfo(PublicProjectId primaryPublicProjectId,
			CompositionViolation violation, CompositionVulnerability vulnerability) {
		List<CveInfo> cveDetails = vulnerability.cveDetails();
		// Only a single linked CVE is exported; none yields null silently, while several are
		// ignored with a warning because no one of them is chosen.
		if (cveDetails.isEmpty()) {
			return null;
		}
		if (cveDetails.size() > 1) {
			LOGGER.warn(
					"Ignoring CVE information for violation '{}' in project '{}' as there is more than one CVE linked to it.",
					violation.getId(), primaryPublicProjectId);
			return null;
		}

		CveInfo cveInfo = cveDetails.getFirst();
		String cve = cveInfo.cve();
		// An empty CVE identifier also drops the CVE information rather than exporting an empty
		// id.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(cve)) {
			LOGGER.warn(
					"Ignoring CVE information for violation '{}' in project '{}' as the CVE identifier is empty.",
					violation.getId(), primaryPublicProjectId);
			return null;
		}

		// A missing or unparsable score still keeps the CVE, with a null score.
		Float cvssV3Score = parseCvssV3Score(primaryPublicProjectId, violation, cveInfo);
		return new ServiceNowCveInfo(cve, cvssV3Score);
	}

	private static @Nullable Float parseCvssV3Score(PublicProjectId primaryPublicProjectId,
			CompositionViolation violation, CveInfo cveInfo) {
		String rawCvssV3Score = cveInfo.cvss_v3();
		try {
			return parseCvssV3BaseScore(rawCvssV3Score);
		} catch (NumberFormatException e) {
			LOGGER.warn("Could not parse CVSS v3 Score for violation '{}' in project '{}': {}", violation.getId(),
					primaryPublicProjectId, rawCvssV3Score, e);
			return null;
		}
	}

	/**
	 * Extracts the base CVSS score (i.e. the minimum score given the CVE is present) from a raw CVSS v3 score string.
	 * Returns {@code null} if {@code rawCvssV3Score} is null, empty, or does not contain a base score. Throws
	 * {@link NumberFormatException} if {@code rawCvssV3Score} contains a base score but it is malformed (e.g. not a
	 * number).
	 */
	@VisibleForTesting
	static @Nullable Float parseCvssV3BaseScore(@Nullable String rawCvssV3Score) throws NumberFormatException {
		if (StringUtils.isEmpty(rawCvssV3Score)) {
			return null;
		}

		// The score is the text before the first slash; for example "7.5/CVSS:3.1/AV:N" yields
		// 7.5, while a string without a slash yields null.
		int slashIndex = rawCvssV3Score.indexOf("/");
		if (slashIndex == -1) {
			return null;
		}

		// A leading slash leaves an empty prefix, which Float.parseFloat rejects with a
		// NumberFormatException, as it does for "abc/...".
		return Float.parseFloat(rawCvssV3Score.substring(0, slashIndex));
	}

	private static String createLink(String instanceBaseUrl, PublicProjectId publicProjectId,
			ServiceNowViolationItem item) {
		// The link points at the violations page of the build the violation belongs to, identified
		// by its name and version.
		var build = item.violation().getBuild();
		return new MelnevoProjectLinkProvider(instanceBaseUrl, publicProjectId).createBuildViolationsLink(
				build.name(), build.version());
	}
}
