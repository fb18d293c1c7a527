/*
 * Copies the state of a PrioritizableTestCluster into an object that Jackson serializes under the
 * names in each @JsonProperty. The state copied is the duration, score, additionally covered
 * method count, rank, cluster id and tests. The private constructor takes one cluster. The static
 * from converts a whole list, and each cluster's tests become PrioritizableTestPre80 objects.
 */
package com.melnevo.service.testimpact.legacy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class PrioritizableTestClusterPre80 {
    @JsonProperty("durationInMs")
    protected @Nullable Long durationInMs;

    @JsonProperty("currentScore")
    private double currentScore;

    /**
     * The JSON name additionallyCoveredMethodCount differs from the field name, so renaming either
     * one alone changes the serialized output.
     */
    @JsonProperty("additionallyCoveredMethodCount")
    private int numberOfAdditionallyCoveredMethods = 0;

    @JsonProperty("rank")
    private Integer rank;

    @JsonProperty("clusterId")
    private final String clusterId;

    @JsonProperty("tests")
    private final List<PrioritizableTestPre80> tests;

    private PrioritizableTestClusterPre80(PrioritizableTestCluster prioritizableTestCluster) {
        this.durationInMs = prioritizableTestCluster.getDurationInMs(0L);
        this.currentScore = prioritizableTestCluster.getCurrentScore();
        this.numberOfAdditionallyCoveredMethods = prioritizableTestCluster.getNumberOfAdditionallyCoveredMethods();
        this.rank = prioritizableTestCluster.getRank();
        this.clusterId = prioritizableTestCluster.getClusterId();
        // The tests are converted with PrioritizableTestPre80.from rather than kept as the
        // cluster's own objects.
        this.tests = PrioritizableTestPre80.from(prioritizableTestCluster.getTests());
    }

    public static List<PrioritizableTestClusterPre80> from(List<PrioritizableTestCluster> prioritizableTestClusters) {
        return CollectionUtils.map(prioritizableTestClusters, PrioritizableTestClusterPre80::new);
    }
}
