/*
 * Base of the method-level treemap nodes sent as JSON, holding the set of matching issue ids, an
 * optional color and its readable value. Leaf nodes take the method's region length as their area.
 * Intermediate nodes get the union of their children's issue sets through aggregateValues. Java
 * serialization is routed to SerializationUtils helpers named for unsupported reads and writes.
 */
package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.MethodTreeMapNodeBase;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.NoIndexValueClass;

@NoIndexValueClass(rationale = "Only used as DTO")
@Schema(allOf = MethodTreeMapNodeBase.class, subTypes = {
		CoverageMethodTreeMapNode.class, FindingsResolvedMethodTreeMapNode.class
})
public abstract sealed class MethodBasedTreeMapNodeBase extends MethodTreeMapNodeBase permits CoverageMethodTreeMapNode, FindingsResolvedMethodTreeMapNode {

	/**
	 * Matching Melnevo IDs.
	 */
	@JsonProperty("matchingIssues")
	private Set<MelnevoIssueId> matchingIssues;

	// Stays null until setColor is called.
	@JsonProperty("color")
	private @Nullable Color color = null;

	/**
	 * Human-readable interpretation of {@link #color}.
	 */
	@JsonProperty("colorValue")
	private @Nullable String colorValue = null;

	// Intermediate nodes start with no issues; aggregateValues fills them in from their children.
	protected MethodBasedTreeMapNodeBase(String uniformPath) {
		super(uniformPath);
		matchingIssues = Collections.emptySet();
	}

	// Issues are copied into a new set, so later changes to the caller's collection do not affect
	// the node. A method region 120 characters long gets area 120.
	protected MethodBasedTreeMapNodeBase(String uniformPath, OffsetBasedRegion region, String methodName, Collection<MelnevoIssueId> matchingIssues) {
		super(uniformPath, region, methodName);
		this.matchingIssues = new HashSet<>(matchingIssues);
		area = region.getLength();
	}

	/**
	 * Number of matching issues in TreeMap node.
	 */
	public int getNumberOfMatchingIssues() {
		return matchingIssues.size();
	}

	// Color and text are set together, and neither may be null.
	public void setColor(Color color, String colorValue) {
		this.color = Objects.requireNonNull(color, "color");
		this.colorValue = Objects.requireNonNull(colorValue, "colorValue");
	}


	public @Nullable Color getColor() {
		return color;
	}

	// Each issue is counted once even when several children share it. Only direct children are
	// read, so in deeper trees the children must be aggregated first. Every child must be a
	// MethodBasedTreeMapNodeBase, or the cast fails.
	public void aggregateValues() {
		if (getChildren().isEmpty()) {
			// Values are already set
			return;
		}

		matchingIssues = getChildren().stream()
				.flatMap(child -> ((MethodBasedTreeMapNodeBase) child).matchingIssues.stream()).collect(Collectors.toSet());
	}

	@Serial
	private void writeObject(ObjectOutputStream out) throws IOException {
		SerializationUtils.unsupportedWriteObject(out);
	}

	@Serial
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(in);
	}
}
