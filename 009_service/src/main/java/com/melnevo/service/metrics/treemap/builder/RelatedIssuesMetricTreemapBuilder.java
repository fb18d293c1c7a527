/*
 * Builds a treemap of metric entries where each file node carries the issue IDs linked to its
 * path. It also condenses the color metric into two summary values: one over all leaf files and
 * one over leaf files with at least one linked issue. The shared issuesByPath map drives
 * filtering, node creation, coloring and both summaries. afterEntryPreparation fills metricOverAll
 * and metricOverIssueReferenced during tree building, so their getters only return results after
 * that hook has run, and only for numeric or assessment color metrics.
 */
package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.RelatedIssuesTreeMapNode;
import com.melnevo.service.metrics.treemap.TreemapSummaryQueryOptions;
import com.melnevo.wia.MelnevoIssueId;

import java.awt.Color;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Treemap builder for related issues maps. Creates treemap nodes for given metric entries, and calculates the 
 * aggregated metric values for all files, and for all files with related issues only. If the 'non referenced files should be included'
 * option is not used, only files with related issues are included.
 */
public class RelatedIssuesMetricTreemapBuilder extends MetricTreemapBuilderBase<RelatedIssuesTreeMapNode> {
    /** Holds the related issue IDs by path. */
    private final SetMap<String, MelnevoIssueId> issuesByPath;
    /**
     * When true, isIncluded rejects any path without linked issues, and filtering goes through
     * filterByIncludeExcludePattern instead of the base filter.
     */
    private final boolean excludeNonReferencedFiles;
    private final TreemapSummaryQueryOptions treemapSummaryParameters;

    /**
     * Holds a Double for numeric color metrics and an Assessment for assessment ones; it is left
     * unassigned for every other value type.
     */
    private Object metricOverAll;
    private Object metricOverIssueReferenced;

    public RelatedIssuesMetricTreemapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
                                             HistoryAccessOption historyAccessOption,
                                             int areaMetricIndex,
                                             MetricTreemapBuilderParameters parameters,
                                         SetMap<String, MelnevoIssueId> issuesByPath,
                                         boolean excludeNonReferencedFiles, TreemapSummaryQueryOptions treemapSummaryParameters) {
        super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, parameters);
        this.issuesByPath = issuesByPath;
        this.excludeNonReferencedFiles = excludeNonReferencedFiles;
        this.treemapSummaryParameters = treemapSummaryParameters;
    }

    @Override
    protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
        // The color metric's schema entry decides which aggregator is used and which property
        // flags apply.
        MetricDirectorySchemaEntry entry = metricDirectorySchemaSupplier.get().getEntry(builderParameters.colorMetricIndex);
        EMetricValueType metricType = entry.getValueType();
        boolean grayIsNeutral = metricType == EMetricValueType.ASSESSMENT && entry.hasProperty(
                EMetricProperty.EMPTY_ASSESSMENT_IS_NEUTRAL);
        boolean lowIsViolating =
                metricType == EMetricValueType.NUMERIC && entry.hasProperty(EMetricProperty.LOW_IS_BAD);
        // The switch covers every value type; string, timestamp, counter-set and date-only metrics
        // have no summary, so both result fields are left untouched.
        @Nullable MetricAggregator<?> aggregator = switch (metricType) {
            case NUMERIC -> new NumericMetricAggregator(lowIsViolating);
            case ASSESSMENT -> new AssessmentAggregator(grayIsNeutral);
            case STRING, TIMESTAMP, COUNTER_SET, DATE_ONLY -> null;
        };
        if (aggregator == null) {
            return;
        }
        // The same aggregator is reused for both passes because each aggregate method first calls
        // initAggregator, which discards the previous pass's state.
        metricOverAll = aggregator.aggregateOverall(entries);
        metricOverIssueReferenced = aggregator.aggregateOverIssueReferenced(entries);
    }

    public Object getMetricOverAll() {
        return metricOverAll;
    }

    public Object getMetricOverIssueReferenced() {
        return metricOverIssueReferenced;
    }

    @Override
    protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
        if (excludeNonReferencedFiles) {
            return filterByIncludeExcludePattern(entries, rootPath);
        } else {
            return super.filterEntries(entries, rootPath);
        }
    }

    @Override
    protected boolean isIncluded(String uniformPath) {
        // A path counts as unreferenced either when it has no key in the map or when its key maps
        // to an empty collection, so both checks are needed.
        if (excludeNonReferencedFiles && (!issuesByPath.containsCollection(uniformPath) ||
                issuesByPath.getCollection(uniformPath).isEmpty())) {
            return false;
        }
        return super.isIncluded(uniformPath);
    }

    @Override
    protected RelatedIssuesTreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
        // Files without issues get an empty issue collection, and the area comes from the area
        // metric while the label is the formatted color metric value or its default.
        return new RelatedIssuesTreeMapNode(entry.getUniformPath(), issuesByPath.getCollectionOrEmpty(entry.getUniformPath()),
                entry.getDoubleValue(areaMetricIndex),
                formatMetricValue(
                        entry.getValueOrDefault(builderParameters.colorMetricIndex, builderParameters.colorMetricDefault)),
                determineColor(entry));
    }

    @Override
    protected @Nullable Color determineColor(MetricDirectoryEntry entry) throws StorageException {
        // Directory nodes get no color of their own.
        if (entry.hasChildren()) {
            return null;
        }
        // A leaf file without linked issues is always gray, whatever its color metric value, so
        // only referenced files use the metric's color.
        if (issuesByPath.getCollectionOrEmpty(entry.getUniformPath()).isEmpty()) {
            return Color.GRAY;
        }
        return super.determineColor(entry);
    }

    private abstract class MetricAggregator<Result> {
        protected abstract void initAggregator();

        protected abstract void combineEntry(MetricDirectoryEntry entry);

        protected abstract Result aggregate();

        /**
         * Directory entries are skipped so that only leaf files contribute; otherwise aggregated
         * directory values would be counted twice.
         */
        public Result aggregateOverall(List<MetricDirectoryEntry> entries) {
            initAggregator();
            for (MetricDirectoryEntry entry : entries) {
                if (entry.hasChildren()) {
                    continue;
                }
                combineEntry(entry);
            }
            return aggregate();
        }

        public Result aggregateOverIssueReferenced(List<MetricDirectoryEntry> entries) {
            initAggregator();
            for (MetricDirectoryEntry entry : entries) {
                // Uses the same unreferenced test as isIncluded, so this pass sees exactly the
                // files that exclusion mode would keep.
                if (entry.hasChildren() || !issuesByPath.containsCollection(entry.getUniformPath()) || Objects.requireNonNull(issuesByPath.getCollection(
                        entry.getUniformPath())).isEmpty()) {
                    continue;
                }
                combineEntry(entry);
            }
            return aggregate();
        }
    }

    private class NumericMetricAggregator extends MetricAggregator<Double> {

        /**
         * Replaced with an empty instance in initAggregator, so each pass starts from zero.
         */
        private DoubleSummaryStatistics tmpAggregatedValue;
        private final boolean lowIsViolating;

        private NumericMetricAggregator(boolean lowIsViolating) {
            this.lowIsViolating = lowIsViolating;
        }

        @Override
        protected void initAggregator() {
            tmpAggregatedValue = new DoubleSummaryStatistics();
        }

        @Override
        protected void combineEntry(MetricDirectoryEntry entry) {
            // Both casts require the stored values and colorMetricDefault to be Double; a missing
            // area counts as 0.0.
            Double areaMetricValue =(Double) entry.getValueOrDefault(areaMetricIndex, 0.0);
            Double colorMetricValue = (Double) entry.getValueOrDefault(builderParameters.colorMetricIndex,
                    builderParameters.colorMetricDefault);
            DoubleSummaryStatistics statisticsToAdd = TreemapSummaryUtils.calculateStatisticsToAdd(
                    treemapSummaryParameters.getSummaryType(),
                    treemapSummaryParameters.getViolationThreshold(), lowIsViolating, colorMetricValue, areaMetricValue);
            tmpAggregatedValue.combine(statisticsToAdd);
        }

        @Override
        protected Double aggregate() {
            // This yields a weighted mean. For AVERAGE_BASED, areas 10 and 30 with values 2 and 4
            // give sum 140 over count 40, so 3.5. For NODE_BASED it is the share of violating
            // files, and for AREA_BASED the share of violating area. With no combined entries it
            // returns 0.0.
            return tmpAggregatedValue.getAverage();
        }
    }

    private class AssessmentAggregator extends MetricAggregator<Assessment> {

        private Assessment tmpAssessment;
        private final boolean grayIsNeutral;

        private AssessmentAggregator(boolean grayIsNeutral) {
            this.grayIsNeutral = grayIsNeutral;
        }

        @Override
        protected void initAggregator() {
            tmpAssessment = new Assessment();
        }

        @Override
        protected void combineEntry(MetricDirectoryEntry entry) {
            Assessment colorMetricValue =
                    (Assessment) entry.getValueOrDefault(builderParameters.colorMetricIndex, builderParameters.colorMetricDefault);
            // The area is truncated to an int, so an area of 2.9 weighs as 2 in AREA_BASED mode.
            int areaMetricValue = ((Double) entry.getValueOrDefault(areaMetricIndex, 0.0)).intValue();
            // AVERAGE_BASED merges the whole assessment; NODE_BASED adds one count of its dominant
            // color; AREA_BASED adds that color weighted by the file's area.
            switch (treemapSummaryParameters.getSummaryType()) {
                case AVERAGE_BASED -> tmpAssessment.add(colorMetricValue);
                case NODE_BASED -> tmpAssessment.add(colorMetricValue.getDominantColor());
                case AREA_BASED -> tmpAssessment.add(colorMetricValue.getDominantColor(), areaMetricValue);
            }
        }

        @Override
        protected Assessment aggregate() {
            // Unless the schema marks empty assessments as neutral, unknown counts are moved to
            // green. For example, 3 green and 2 unknown become 5 green and 0 unknown.
            if (tmpAssessment.getColorFrequency(ETrafficLightColor.UNKNOWN) > 0 && !grayIsNeutral) {
                Assessment unknownAssessments = new Assessment();
                unknownAssessments.add(ETrafficLightColor.UNKNOWN, tmpAssessment.getColorFrequency(ETrafficLightColor.UNKNOWN));
                tmpAssessment.add(ETrafficLightColor.GREEN, unknownAssessments.getSize());
                tmpAssessment.subtract(unknownAssessments);
            }
            return tmpAssessment;
        }
    }
}
