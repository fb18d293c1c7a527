package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Wrapper class for a {@link TrackedFinding} that also stores context information about the element the finding was in
 * as well as the location of the finding and its surrounding (if it's a {@link TextRegionLocation}).
 */
public class TrackedFindingWithContext {

	private final TrackedFinding finding;
	private final TextRegionLocationContext locationContext;

	/** The branch index of this finding. */
	private final int branchIndex;

	public TrackedFindingWithContext(TrackedFinding finding, TrackedElement element, int branchIndex) {
		this.finding = finding;
		if (finding.getLocation() instanceof TextRegionLocation) {
			TextRegionLocation location = CCSMAssert
					.checkedCast(finding.getLocation(), TextRegionLocation.class);
			locationContext = new TextRegionLocationContext(location, element);
		} else {
			locationContext = new TextRegionLocationContext(element);
		}
		this.branchIndex = branchIndex;
	}

	public TrackedFinding getFinding() {
		return finding;
	}

	/** See {@link TextRegionLocationContext#getContentStartUnitIndex()}. */
	public int getContentStartUnitIndex() {
		return locationContext.getContentStartUnitIndex();
	}

	/** See {@link TextRegionLocationContext#getContentLength()}. */
	public int getContentLength() {
		return locationContext.getContentLength();
	}

	/** Returns the uniform path of the finding. */
	public String getUniformPath() {
		return finding.getLocation().getUniformPath();
	}

	/** Returns a normalized message for the finding. */
	public String getNormalizedMessage() {
		// A string Rule ID takes precedence over the message, so message wording changes do not
		// break matching.
		Object ruleId = finding.getProperties().get("Rule ID");
		if (ruleId instanceof String) {
			return (String) ruleId;
		}
		return FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/** Returns the raw start line. */
	public int getStartLine() {
		// Only valid for TextRegionLocation findings; other locations throw ClassCastException.
		return ((TextRegionLocation) finding.getLocation()).getRawStartLine();
	}

	List<TrackedUnit> getPreContext() {
		return locationContext.getPreContext();
	}

	/** see {@link TextRegionLocationContext#getContent()}. */
	List<TrackedUnit> getContent() {
		return locationContext.getContent();
	}

	List<TrackedUnit> getPostContext() {
		return locationContext.getPostContext();
	}

	public String getExactRepresentation(boolean includeOffsets) {
		return getNormalizedMessage() + locationContext.getExactRepresentation(includeOffsets);
	}

	void setPeerElementForBranch(TrackedElement peerElement, int branchIndex) {
		// Null peers are ignored, so the lookup returns null for branches without a peer.
		if (peerElement != null) {
			locationContext.setPeerElementForBranch(peerElement, branchIndex);
		}
	}

	TrackedElement getPeerElementForBranch(int branchIndex) {
		return locationContext.getPeerElementForBranch(branchIndex);
	}

	/** Returns the element that this context holds on. */
	TrackedElement getElement() {
		return locationContext.getElement();
	}

	public int getBranchIndex() {
		return branchIndex;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TrackedFindingWithContext that = (TrackedFindingWithContext) o;
		// Equality ignores the context; the same finding on two branches is distinct.
		return branchIndex == that.branchIndex && Objects.equals(finding, that.finding);
	}

	@Override
	public int hashCode() {
		return Objects.hash(finding, branchIndex);
	}

	@Override
	public String toString() {
		return getExactRepresentation(true);
	}
}
