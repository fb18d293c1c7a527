/*
 * Collects spec items as nodes and the links between them as edges into a graph that can be
 * written to JSON. Nodes are grouped under a "type: abbreviation" key, and links are grouped under
 * their merged role name. Callers add nodes and links one at a time. addLink first renames the
 * role through mergedLinkRoles, then uses existingLinks to drop any link already present in either
 * direction under that role. Only nodes and links are serialized.
 */
package com.melnevo.service.requirements_tracing.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.js_export.NotExported;
import org.jetbrains.annotations.VisibleForTesting;

public class SpecItemGraph {

	private static final String NODES_PROPERTY = "nodes";

	private static final String LINKS_PROPERTY = "links";

	@JsonProperty(NODES_PROPERTY)
	private SetMap<String, SpecItemGraphNode> nodes = new SetMap<>();

	@JsonProperty(LINKS_PROPERTY)
	private SetMap<String, SpecItemGraphLink> links = new SetMap<>();

	/**
	 * Maps a raw link role name to the name its links are stored under; a role missing from the
	 * map keeps its own name. The map is empty unless the protected constructor supplies one,
	 * which is kept as given.
	 */
	@JsonIgnore
	@NotExported
	private Map<String, String> mergedLinkRoles = new HashMap<>();

	/**
	 * Holds every link added through addLink, keyed by itself, so a lookup finds a stored link
	 * equal to a new one, including its reverse. The JSON constructor does not fill it.
	 */
	@JsonIgnore
	@NotExported
	private final Map<SpecItemGraphLink, SpecItemGraphLink> existingLinks = new HashMap<>();

	@JsonCreator
	@VisibleForTesting
	public SpecItemGraph(
			@JsonProperty(NODES_PROPERTY) Map<String, Set<SpecItemGraphNode>> nodes,
			@JsonProperty(LINKS_PROPERTY) Map<String, Set<SpecItemGraphLink>> links
	) {
		this.nodes = new SetMap<>(nodes);
		this.links = new SetMap<>(links);
	}

	protected SpecItemGraph(Map<String, String> mergedLinkRoles) {
		this.mergedLinkRoles = mergedLinkRoles;
	}

	/**
	 * Adds a {@link SpecItem} to the {@link SpecItemGraph} as a {@link SpecItemGraphNode}
	 */
	public void addNode(SpecItem specItem) {
		// For example, abbreviation "REQ" and external id "R-7" give the label "REQ: R-7", while
		// the grouping key pairs the full type name with that abbreviation.
		var label = specItem.getTypeInfo().getTypeAbbreviation() + ": " + specItem.getId().getExternalId();
		var key = specItem.getTypeInfo().getType() + ": " + specItem.getTypeInfo().getTypeAbbreviation();
		var node = new SpecItemGraphNode(specItem.getId().getInternalId(), label, key);
		nodes.add(key, node);
	}

	/**
	 * Adds a {@link SpecItemGraphLink} if neither of the two {@link SpecItem}s is linked to the other one yet.
	 */
	public void addLink(MelnevoIssueId specItemId, MelnevoIssueId linkedSpecItemId, String linkRole) {
		var mergedLinkRole = mergedLinkRoles.getOrDefault(linkRole, linkRole);
		var link = new SpecItemGraphLink(specItemId.getInternalId(), linkedSpecItemId.getInternalId(), mergedLinkRole);
		// With A→B stored under merged role "p", a later B→A under "p" equals it and is skipped.
		// A→B under a different merged role is still added.
		var existingLink = existingLinks.get(link);
		if (existingLink == null) {
			existingLinks.put(link, link);
			links.add(mergedLinkRole, link);
		}
	}

	@VisibleForTesting
	public SetMap<String, SpecItemGraphNode> getNodes() {
		return nodes;
	}

	@VisibleForTesting
	public SetMap<String, SpecItemGraphLink> getLinks() {
		return links;
	}

}
