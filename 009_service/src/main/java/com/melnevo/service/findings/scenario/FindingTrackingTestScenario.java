package com.melnevo.service.findings.scenario;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Describes a complete snapshot of the data structures that are operated on
 * during finding tracking.
 */
public class FindingTrackingTestScenario {

    /**
     * The old version of each finding tracked file, mapped from file-uniform path
     * to content information.
     * <p>
     * The list contains one String->TokenInfo map per parent version.
     */
    @JsonProperty("oldFiles")
    final List<Map<String, BasicTokenElementInfo>> oldFiles = new ArrayList<>();

    /**
     * The new version of each finding tracked file, mapped from file-uniform path
     * to content information.
     */
    @JsonProperty("newFiles")
    final Map<String, BasicTokenElementInfo> newFiles = new HashMap<>();

    /**
     * The findings of the old parents in the scenario, referenced by index of the parent.
     */
    @JsonProperty("oldFindings")
    final List<List<TrackedFinding>> oldFindings = new ArrayList<>();

    /**
     * The findings after tracking on the new file versions.
     */
    @JsonProperty("newFindings")
    final List<TrackedFinding> newFindings = new ArrayList<>();

    /**
     * Should only be needed by the Jackson serializer.
     */
    @JsonCreator
    public FindingTrackingTestScenario() {
        // intentionally not filled
    }

    /**
     * Creates one empty slot per parent so addOldFile can index by parent number; a parent number
     * outside this range throws.
     */
    public FindingTrackingTestScenario(int numberOfParents) {
        for (int i = 0; i < numberOfParents; i++) {
            // initialize the Lists with the number of parents
            oldFiles.add(new HashMap<>());
            oldFindings.add(new ArrayList<>());
        }
    }

    public void addOldFile(TokenElementInfo info, List<TrackedFinding> findings, int parentNumber) {
        // A second file with the same uniform path replaces the first, while its findings are
        // still appended.
        oldFiles.get(parentNumber).put(info.getUniformPath(), info);
        oldFindings.get(parentNumber).addAll(findings);
    }

    public void addNewFile(TokenElementInfo info, List<TrackedFinding> findings) {
        // Findings are only appended, so adding the same file twice duplicates its findings.
        newFiles.put(info.getUniformPath(), info);
        newFindings.addAll(findings);
    }
}
