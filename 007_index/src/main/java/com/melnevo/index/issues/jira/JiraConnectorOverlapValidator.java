/*
 * Rejects a set of connector descriptors when two Jira connectors would fetch the same issues.
 * Jira descriptors are picked out and normalized: the URL is trimmed, loses a trailing slash and
 * is lowercased, and project names are mapped to keys. The normalized connectors are then compared
 * pairwise. A pair conflicts only if its URLs are equal, its project sets meet and its issue-type
 * lists meet, where an empty list counts as a wildcard matching everything. OverlapResult records
 * whether and where two lists meet, so the exception message can name the shared projects and
 * issue types.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.IConnectorDescriptorConsistencyValidator;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Cross-connector consistency validator for Jira connectors.
 * <p>
 * Validates that multiple Jira connectors do not overlap in their configuration, i.e. that no two connectors would
 * download information about the same issues from the Jira server.
 */
public class JiraConnectorOverlapValidator implements IConnectorDescriptorConsistencyValidator {

	@Override
	public void validate(List<ConnectorDescriptorBase> connectors, boolean usesExternalStorageBackend,
			List<PublicProjectId> projectIds) throws ConnectorValidationException {
		List<JiraBugTrackerConnectorDescriptor> jiraConnectors = connectors.stream()
				.filter(JiraBugTrackerConnectorDescriptor.class::isInstance)
				.map(JiraBugTrackerConnectorDescriptor.class::cast).toList();

		// Fewer than two Jira connectors cannot overlap, so normalization is skipped entirely.
		if (jiraConnectors.size() < 2) {
			return;
		}

		List<NormalizedJiraConnectorDescriptor> normalizedJiraConnectors = CollectionUtils.mapWithException(
				jiraConnectors,
				connector -> normalize((JiraBugTrackerConnectorDescriptor) connector));

		// Each unordered pair is compared once, for example (0,1), (0,2) and (1,2) for three
		// connectors; the first conflicting pair throws and ends the scan.
		for (int i = 0; i < normalizedJiraConnectors.size(); i++) {
			for (int j = i + 1; j < normalizedJiraConnectors.size(); j++) {
				checkForOverlap(normalizedJiraConnectors.get(i), normalizedJiraConnectors.get(j));
			}
		}
	}

	private static void checkForOverlap(NormalizedJiraConnectorDescriptor c1,
			NormalizedJiraConnectorDescriptor c2) throws ConnectorValidationException {
		// The checks short-circuit in order URL, projects, issue types, and a pair is cleared as
		// soon as any one of them has no overlap.
		OverlapResult urlOverlap = getNormalizedUrlOverlap(c1.normalizedUrl, c2.normalizedUrl);
		if (!urlOverlap.hasOverlap()) {
			return;
		}

		OverlapResult projectOverlap = getOverlap(c1.projectKeys(), c2.projectKeys());
		if (!projectOverlap.hasOverlap()) {
			return;
		}

		OverlapResult issueOverlap = getOverlap(c1.issueTypes(), c2.issueTypes());
		if (!issueOverlap.hasOverlap()) {
			return;
		}

		throwOverlapException(c1, c2, projectOverlap, issueOverlap);
	}

	private static NormalizedJiraConnectorDescriptor normalize(JiraBugTrackerConnectorDescriptor descriptor)
			throws ConnectorValidationException {
		String url = normalizeUrl(descriptor.getJiraUrl());
		// Entries matching neither a key nor a name are not kept, so a list holding only unknown
		// projects becomes an empty set, which getOverlap treats as a wildcard.
		Set<String> projectKeys = normalizeProjectsToKeys(descriptor.getProjects(),
				descriptor.getJiraProjectNamesByKey());
		return new NormalizedJiraConnectorDescriptor(descriptor, url, projectKeys, descriptor.getIssueTypes());
	}

	static OverlapResult getNormalizedUrlOverlap(String normalizedUrl1, String normalizedUrl2) {
		if (!normalizedUrl1.equals(normalizedUrl2)) {
			return OverlapResult.none();
		}
		// Equal URLs are reported as an intersection holding that single URL.
		return OverlapResult.intersection(List.of(normalizedUrl1));
	}

	static OverlapResult getOverlap(Collection<String> collection1, Collection<String> collection2) {
		// An empty side means that connector applies no filter, so it meets anything the other
		// side lists; for example [] against ["BUG"] gives a wildcard, and the message shows the
		// wildcard text rather than "BUG".
		if (collection1.isEmpty() || collection2.isEmpty()) {
			return OverlapResult.wildcard();
		}

		Set<String> set1 = new HashSet<>(collection1);
		// The result keeps the order and duplicates of collection2; for example ["A","B"] against
		// ["B","C","B"] gives ["B","B"].
		List<String> overlap = CollectionUtils.filter(collection2, set1::contains);
		if (overlap.isEmpty()) {
			return OverlapResult.none();
		}
		return OverlapResult.intersection(overlap);
	}

	static String normalizeUrl(@NonNull String url) {
		try {
			return new URI(StringUtils.stripSuffix(url.trim(), "/")).normalize().toString().toLowerCase();
		} catch (URISyntaxException e) {
			// A URL that cannot be parsed is compared exactly as given, without trimming or
			// lowercasing.
			return url;
		}
	}

	static Set<String> normalizeProjectsToKeys(List<String> projects, Map<String, String> projectNamesByKey) {
		if (projects.isEmpty()) {
			return Collections.emptySet();
		}

		Map<String, String> projectKeysByName = CollectionUtils.inverseMap(projectNamesByKey);
		Set<String> normalizedKeys = new HashSet<>();
		for (String project : projects) {
			// Keys take precedence, so a value that is both a key and some project's name is kept
			// as that key.
			if (projectNamesByKey.containsKey(project)) {
				// Already a key
				normalizedKeys.add(project);
			} else if (projectKeysByName.containsKey(project)) {
				// It was a name, convert to key
				normalizedKeys.add(projectKeysByName.get(project));
			}
		}
		return normalizedKeys;
	}

	private static void throwOverlapException(NormalizedJiraConnectorDescriptor connector1,
			NormalizedJiraConnectorDescriptor connector2, OverlapResult projectsOverlap,
			OverlapResult issueTypesOverlap) throws ConnectorValidationException {
		throw new ConnectorValidationException(
				"Jira connectors '%s' and '%s' overlap on server '%s'. Overlapping projects: %s. Overlapping issue types: %s.".formatted(
						connector1.descriptor().getConnectorIdentifier(),
						connector2.descriptor().getConnectorIdentifier(),
						connector1.normalizedUrl(), projectsOverlap.getDescription("all projects"),
						issueTypesOverlap.getDescription("all issue types")
				)
		);
	}

	/**
	 * Holds the original descriptor, used only for its identifier in messages, next to the
	 * normalized values that the comparisons use.
	 */
	private record NormalizedJiraConnectorDescriptor(JiraBugTrackerConnectorDescriptor descriptor, String normalizedUrl,
													 Set<String> projectKeys, List<String> issueTypes) {
	}

	/**
	 * hasOverlap drives the checks, while isWildcard and overlappingElements only shape the text
	 * in the exception message.
	 */
	record OverlapResult(boolean hasOverlap, boolean isWildcard, List<String> overlappingElements) {
		/** Creates a result indicating no overlap. */
		public static OverlapResult none() {
			return new OverlapResult(false, false, CollectionUtils.emptyList());
		}

		/** Creates a result indicating a wildcard overlap (empty collection). */
		public static OverlapResult wildcard() {
			return new OverlapResult(true, true, CollectionUtils.emptyList());
		}

		/** Creates a result with specific intersecting elements. */
		public static OverlapResult intersection(List<String> elements) {
			return new OverlapResult(true, false, List.copyOf(elements));
		}

		/** Returns a human-readable description of this overlap. */
		public String getDescription(String wildcardText) {
			if (isWildcard) {
				return wildcardText;
			} else if (overlappingElements.isEmpty()) {
				// Only a result from none() reaches this branch, because wildcard results return
				// earlier and intersections are built from non-empty lists.
				return "none";
			} else {
				return String.join(", ", overlappingElements);
			}
		}
	}
}
