package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A treemap node that calculates the amount of associated findings of a specific method.
 */
@NoIndexValueClass(rationale = "Only used as DTO")
@Schema(allOf = {MethodBasedTreeMapNodeBase.class})
public final class FindingsResolvedMethodTreeMapNode extends MethodBasedTreeMapNodeBase {

	/**
	 * The associated findings.
	 */
	@JsonIgnore
	private final List<? extends DetachedFinding> findings;

	/**
	 * The amount of associated findings. It aggregates the amount of all findings of the children.
	 */
	@JsonProperty("numberOfFindings")
	private int aggregatedNumberOfFindings;

	/**
	 * Constructor for creating a folder node.
	 */
	public FindingsResolvedMethodTreeMapNode(String uniformPath) {
		super(uniformPath);
		// A folder node has no findings of its own; its count comes only from aggregating its
		// children.
		this.findings = Collections.emptyList();
	}

	/**
	 * Constructor for creating a method node.
	 */
	public FindingsResolvedMethodTreeMapNode(UniformPath uniformPath, AssociatedMethodInfo methodInfo,
											 List<? extends DetachedFinding> findings,
											 Collection<MelnevoIssueId> matchingIssues) {
		super(uniformPath.toString(), methodInfo.getLocation().getRegion(), methodInfo.getMethodName(),
				matchingIssues);
		this.findings = findings;
		// A method node's count starts as the size of its own findings list.
		this.aggregatedNumberOfFindings = findings.size();
	}

	public int getNumberOfFindings() {
		return aggregatedNumberOfFindings;
	}

	public UnmodifiableList<? extends DetachedFinding> getFindings() {
		// Callers get a read-only view, so the findings list cannot be changed through this node.
		return CollectionUtils.asUnmodifiable(this.findings);
	}

	@Override
	public void aggregateValues() {
		super.aggregateValues();

		// Leaves keep their own count from construction.
		if (this.getChildren().isEmpty()) {
			// leaf
			return;
		}

		// Every child must be a FindingsResolvedMethodTreeMapNode, or the cast throws. Each
		// child's count must already be aggregated for nested folders to add up.
		this.aggregatedNumberOfFindings =
				this.getChildren().stream().map(FindingsResolvedMethodTreeMapNode.class::cast)
						.mapToInt(FindingsResolvedMethodTreeMapNode::getNumberOfFindings).sum();
	}

	/** This data is meant to be serialized in JSON, not binary form. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Binary serialization is refused in both directions; only JSON output is supported.
		SerializationUtils.unsupportedWriteObject(out);
	}

	/** This data is meant to be serialized in JSON, not binary form. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(in);
	}
}
