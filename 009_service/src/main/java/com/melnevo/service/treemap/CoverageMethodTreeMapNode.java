/*
 * Treemap node holding coverable and covered line counts, either for one method or summed for a
 * folder. Method nodes receive their counts at construction, checked so covered never exceeds
 * coverable. Folder nodes start at zero, and aggregateValues replaces their counts with the sums
 * over their children after the base class aggregation has run. The coverage ratio is computed on
 * demand from the current counts and emitted as the JSON field "coverage", and Java binary
 * serialization is routed to unsupported handlers.
 */
package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A treemap node that lists the coverable and covered lines of a specific method.
 */
@NoIndexValueClass(rationale = "Only used as DTO")
@Schema(allOf = {MethodBasedTreeMapNodeBase.class})
public final class CoverageMethodTreeMapNode extends MethodBasedTreeMapNodeBase {

	/**
	 * The coverable lines.
	 */
	@JsonProperty("coverableLines")
	private int coverableLines;

	/**
	 * The covered lines.
	 */
	@JsonProperty("coveredLines")
	private int coveredLines;

	/**
	 * Constructor for creating a folder node.
	 */
	public CoverageMethodTreeMapNode(String uniformPath) {
		// Both counts stay 0 until aggregateValues sums the children.
		super(uniformPath);
	}

	public CoverageMethodTreeMapNode(UniformPath uniformPath, AssociatedMethodInfo methodInfo, int coverableLines,
									 int coveredLines, Collection<MelnevoIssueId> matchingIssues) {
		// The region comes from the method's location, and the uniform path is stored in string
		// form.
		super(uniformPath.toString(), methodInfo.getLocation().getRegion(), methodInfo.getMethodName(),
				matchingIssues);
		// Rejects e.g. 5 coverable with 7 covered lines; equal counts are allowed and mean full
		// coverage.
		if (coverableLines < coveredLines) {
			throw new IllegalArgumentException(
					"Encountered more covered lines (%d) than coverable lines (%d) for: %s.%s".formatted(coveredLines,
							coverableLines,
							uniformPath, methodInfo.getMethodName()));
		}
		this.coverableLines = coverableLines;
		this.coveredLines = coveredLines;
	}

	public int getCoverableLines() {
		return coverableLines;
	}

	public int getCoveredLines() {
		return coveredLines;
	}

	@JsonGetter("coverage")
	public double getCoverage() {
		// Computed from the current fields, so on a folder it reflects the sums only after
		// aggregateValues has run.
		return LineCoverageInfo.calculateCoverageRatio(coveredLines, coverableLines);
	}

	@Override
	public void aggregateValues() {
		super.aggregateValues();

		// A leaf keeps the counts given to its constructor.
		if (this.getChildren().isEmpty()) {
			// leaf
			return;
		}

		// Every child is cast to this class, and its current fields are summed, so deeper children
		// must already be aggregated; e.g. children 10/4 and 6/6 give 16 coverable and 10 covered.
		this.coverableLines =
				this.getChildren().stream().mapToInt(child -> ((CoverageMethodTreeMapNode) child).coverableLines).sum();
		this.coveredLines =
				this.getChildren().stream().mapToInt(child -> ((CoverageMethodTreeMapNode) child).coveredLines).sum();
	}

	/** This data is meant to be serialized in JSON, not binary form. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		SerializationUtils.unsupportedWriteObject(out);
	}

	/** This data is meant to be serialized in JSON, not binary form. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(in);
	}
}
