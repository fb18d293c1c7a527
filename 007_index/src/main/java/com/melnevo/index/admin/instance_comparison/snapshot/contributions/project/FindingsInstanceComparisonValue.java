/*
 * Holds one category's finding counts for one instance (normal, tolerated and false positive),
 * along with optional detail, lines of code and a total findings count, and compares them against
 * the other instance's value. computeDifference puts the pair in local/remote order. It fills a
 * missing side with an empty value built from that side's FindingsComparisonContribution. When
 * both sides have detail, it builds a detailed diff of new and disappeared findings with
 * relative-change ratios. It returns an entry only when that entry reports a real difference.
 * Acceptance checks the three counts and, when a detailed diff exists, the new and disappeared
 * counts against the category's accepted deviation.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.admin.instance_comparison.comparison.FindingInstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;

public class FindingsInstanceComparisonValue implements IInstanceComparisonValue {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String category;
    private final int normalFindingsCount;
    /**
     * Used as the tolerated component of getFindingsCount and as the second number in the readable
     * value.
     */
    private final int toleratedCategoriesValue;
    private final int falsePositiveCategoriesValue;
    /**
     * May be null; then no detailed diff is computed, and acceptance rests on the counts alone.
     */
    private final FindingsComparisonDetailContribution detail;
    /**
     * Read only by the findings-density calculation.
     */
    private final int linesOfCode;
    /**
     * Read only from the remote side, as the denominator and base for the whole-instance ratios.
     */
    private final int totalFindingsCount;

    public FindingsInstanceComparisonValue(String category, int normalFindingsCount, int toleratedCategoriesValue,
                                           int falsePositiveCategoriesValue, @Nullable FindingsComparisonDetailContribution detail, int linesOfCode,
                                           int totalFindingsCount) {
        this.category = category;
        this.normalFindingsCount = normalFindingsCount;
        this.toleratedCategoriesValue = toleratedCategoriesValue;
        this.falsePositiveCategoriesValue = falsePositiveCategoriesValue;
        this.detail = detail;

        this.linesOfCode = linesOfCode;
        this.totalFindingsCount = totalFindingsCount;
    }

    @Override
    public Optional<FindingInstanceComparisonDiffEntry> computeDifference(@Nullable IInstanceComparisonValue other,
                                                                          boolean selfIsLocal, InstanceComparisonContributionBase.ComparisonContext context) {
        // A null other means the category is missing on the other instance. Any other type cannot
        // be compared, so it is logged and yields no entry.
        if (other != null && !(other instanceof FindingsInstanceComparisonValue)) {
            LOGGER.warn(
                    "Received unsupported other instance ({}: {}) for findings, that cannot be compared with this instance.",
                    other.getClass(), other);
            return Optional.empty();
        }
        FindingsInstanceComparisonValue otherFindingsDifference = (FindingsInstanceComparisonValue) other;

        FindingsInstanceComparisonValue local;
        FindingsInstanceComparisonValue remote;
        // Orients the pair so the static overload always receives the local value first, whichever
        // side was called.
        if (selfIsLocal) {
            local = this;
            remote = otherFindingsDifference;
        } else {
            local = otherFindingsDifference;
            remote = this;
        }
        return computeDifference(local, remote, category, context);
    }

    @Override
    public @Nullable IDetailedInstanceComparisonContribution getDetails() {
        return detail;
    }

    @Override
    public String getValueHumanReadable() {
        return String.format("%d/%d/%d", normalFindingsCount, toleratedCategoriesValue,
                falsePositiveCategoriesValue);
    }

    private static Optional<FindingInstanceComparisonDiffEntry> computeDifference(FindingsInstanceComparisonValue local,
                                                                                  FindingsInstanceComparisonValue remote, String category, InstanceComparisonContributionBase.ComparisonContext context) {
        // One side is always this instance, so at most one of local and remote is null.
        // orElseThrow fails if the context lacks that side's FindingsComparisonContribution.
        if (local == null) {
            local = buildEmptyComparisonValue(category,
                    context.getLocalContribution(FindingsComparisonContribution.class).orElseThrow());
        } else if (remote == null) {
            remote = buildEmptyComparisonValue(category,
                    context.getRemoteContribution(FindingsComparisonContribution.class)
                            .orElseThrow());
        }

        FindingInstanceComparisonDiffEntry.DetailedFindingInstanceComparisonDiff detailedDiff = computeDetailedDiff(
                local, remote, category);

        // The entry is always built, then dropped through the filter when hasRealDifference is
        // false, which gives an empty Optional.
        return Optional.of(
                new FindingInstanceComparisonDiffEntry(category, local.getFindingsCount(), remote.getFindingsCount(),
                        detailedDiff, IInstanceComparisonValue.computeExamples(category, local, remote),
                        isWithinAcceptedDeviations(local, remote, context.getAcceptedComparisonDeviation(category),
                                detailedDiff))) //
                .filter(FindingInstanceComparisonDiffEntry::hasRealDifference);
    }

    /**
     * Normal and tolerated counts use the shared symmetric check. False positives are checked in
     * one direction only: with a deviation of 0.1 and 10 remote, up to 11 local pass and 12 fail.
     * Fewer local false positives always pass, and with 0 remote only 0 local passes.
     */
    private static boolean isWithinAcceptedDeviations(FindingsInstanceComparisonValue local,
                                                      FindingsInstanceComparisonValue remote, double acceptedDeviation,
                                                      FindingInstanceComparisonDiffEntry.@Nullable DetailedFindingInstanceComparisonDiff detailedDiff) {
        FindingInstanceComparisonDiffEntry.FindingsCount localCount = local.getFindingsCount();
        FindingInstanceComparisonDiffEntry.FindingsCount remoteCount = remote.getFindingsCount();
        boolean isWithinAcceptedDeviation =
                IInstanceComparisonValue.isWithinAcceptedDeviation(localCount.normal(), remoteCount.normal(),
                        acceptedDeviation) &&
                        IInstanceComparisonValue.isWithinAcceptedDeviation(localCount.tolerated(),
                                remoteCount.tolerated(), acceptedDeviation) &&
                        localCount.falsePositive() <= (1 + acceptedDeviation) * remoteCount.falsePositive();

        if (detailedDiff != null) {
            // each new changed finding from the local count and each disappeared finding from the remote count should
            // be within the accepted deviations.
            isWithinAcceptedDeviation &=
                    detailedDiffIsWithinAcceptedDeviations(detailedDiff.newLocalFindings, localCount,
                            acceptedDeviation,
                            false) && detailedDiffIsWithinAcceptedDeviations(detailedDiff.disappearedRemoteFindings,
                            remoteCount, acceptedDeviation, true);
        }
        return isWithinAcceptedDeviation;
    }

    /**
     * New findings are measured against local totals and disappeared findings against remote
     * totals. For example, a deviation of 0.1 with 50 local normal findings allows up to 5 new
     * ones. New false positives are compared to the deviation itself, not scaled, so with a
     * deviation below 1 none may appear.
     */
    private static boolean detailedDiffIsWithinAcceptedDeviations(
            FindingInstanceComparisonDiffEntry.FindingsCount changedFindings,
            FindingInstanceComparisonDiffEntry.FindingsCount allFindings, double acceptedDeviation,
            boolean disappearedFindings) {
        return changedFindings.normal() <= allFindings.normal() * acceptedDeviation &&
                changedFindings.tolerated() <= allFindings.tolerated() * acceptedDeviation &&
                // disappeared false positives are always accepted
                (disappearedFindings ||
                        changedFindings.falsePositive() <=
                                acceptedDeviation);
    }

    /**
     * Zero counts with an empty detail mean a detailed diff is still computed against the present
     * side. Lines of code and total come from the contribution, so the density ratios stay
     * meaningful.
     */
    private static @NonNull FindingsInstanceComparisonValue buildEmptyComparisonValue(String category,
                                                                                      FindingsComparisonContribution findingsContribution) {
        return new FindingsInstanceComparisonValue(category, 0, 0, 0, new FindingsComparisonDetailContribution(),
                findingsContribution.getLinesOfCode(), findingsContribution.getUnflaggedFindingsCount());
    }

    /**
     * Both details are needed; a null result skips the detailed part of the acceptance check.
     */
    private static FindingInstanceComparisonDiffEntry.@Nullable DetailedFindingInstanceComparisonDiff computeDetailedDiff(
            FindingsInstanceComparisonValue local, FindingsInstanceComparisonValue remote, String category) {
        if (local.detail != null && remote.detail != null) {
            Pair<Integer, Integer> nonBlacklistedDifference = getDifference(
                    local.detail.getNonBlacklistedFindings(category), remote.detail.getNonBlacklistedFindings(category));
            Pair<Integer, Integer> toleratedDifference = getDifference(
                    local.detail.getToleratedFindings(category), remote.detail.getToleratedFindings(category));
            Pair<Integer, Integer> falsePositiveDifference = getDifference(
                    local.detail.getFalsePositiveFindings(category),
                    remote.detail.getFalsePositiveFindings(category));

            // "New" means present locally but not remotely; "disappeared" means present remotely
            // but not locally.
            FindingInstanceComparisonDiffEntry.FindingsCount newLocalFindings =
                    new FindingInstanceComparisonDiffEntry.FindingsCount(nonBlacklistedDifference.getFirst(),
                            toleratedDifference.getFirst(), falsePositiveDifference.getFirst());
            FindingInstanceComparisonDiffEntry.FindingsCount disappearedRemoteFindings = new FindingInstanceComparisonDiffEntry.FindingsCount(nonBlacklistedDifference.getSecond(),
                    toleratedDifference.getSecond(), falsePositiveDifference.getSecond());

            // All three ratios use only the normal counts; tolerated and false-positive findings
            // do not enter them.
            double relativeChangeForCheck =
                    calculateRelativeChangeForCheck(local.normalFindingsCount, remote.normalFindingsCount);
            double relativeChangeForAllFindings =
                    calculateRelativeChangeForAllFindings(local.normalFindingsCount, remote.normalFindingsCount,
                            remote.totalFindingsCount);
            double influenceOnFindingsDensity =
                    calculateInfluenceOnFindingsDensity(local.normalFindingsCount, remote.normalFindingsCount,
                            remote.totalFindingsCount, local.linesOfCode, remote.linesOfCode);
            return new FindingInstanceComparisonDiffEntry.DetailedFindingInstanceComparisonDiff(newLocalFindings,
                    disappearedRemoteFindings, relativeChangeForCheck,
                    relativeChangeForAllFindings, influenceOnFindingsDensity);
        } else {
            return null;
        }
    }

    /**
     * Keys built with a null type reduce each finding to its location, so the counts are of
     * distinct locations, and findings sharing a location count once. For example, local {a, b}
     * and remote {b, c} give (1, 1).
     */
    private static Pair<Integer, Integer> getDifference(Set<FindingsComparisonDetailContribution.Finding> localFindings,
                                                        Set<FindingsComparisonDetailContribution.Finding> remoteFindings) {
        Set<String> localIdentifier = localFindings.stream() //
                .map(finding -> FindingsComparisonDetailContribution.toComparableKey(finding, null)) //
                .collect(Collectors.toSet());
        Set<String> remoteIdentifier = remoteFindings.stream() //
                .map(finding -> FindingsComparisonDetailContribution.toComparableKey(finding, null)) //
                .collect(Collectors.toSet());

        int newCount = (int) localIdentifier.stream().filter(Predicate.not(remoteIdentifier::contains)).count();
        int disappearedCount =
                (int) remoteIdentifier.stream().filter(Predicate.not(localIdentifier::contains)).count();
        return new Pair<>(newCount, disappearedCount);
    }

    private static double calculateRelativeChangeForCheck(int localFindingsCount, int remoteFindingsCount) {
        // NaN marks that no relative change exists when the remote count is zero. Otherwise, 12
        // local against 10 remote gives 0.2.
        if (remoteFindingsCount == 0) {
            return Double.NaN;
        }
        return (localFindingsCount - remoteFindingsCount) / (double) remoteFindingsCount;
    }

    private static double calculateRelativeChangeForAllFindings(int localFindingsCountOfCheck,
                                                                int remoteFindingsCountOfCheck, int completeRemoteFindingsCount) {
        // For example, 12 local and 10 remote for the check, with 200 remote findings in total,
        // gives 0.01.
        if (completeRemoteFindingsCount == 0) {
            return Double.NaN;
        }
        return (localFindingsCountOfCheck - remoteFindingsCountOfCheck) / (double) completeRemoteFindingsCount;
    }

    /**
     * Estimates the local total by swapping the check's remote count for its local one, then
     * compares densities per thousand lines. For example, remote 200 findings over 10000 lines
     * gives 20. Local 12 against remote 10 gives 202 findings; over 10100 lines that is 20, a
     * change of 0. A remote total of zero makes the density zero, so the division yields NaN or
     * infinity.
     */
    private static double calculateInfluenceOnFindingsDensity(int localFindingsCount, int remoteFindingsCount,
                                                              int completeRemoteFindingsCount, int localLinesOfCode, int remoteLinesOfCode) {
        if (localLinesOfCode == 0 || remoteLinesOfCode == 0) {
            return Double.NaN;
        }

        double remoteFindingsDensity = calculateFindingsDensity(completeRemoteFindingsCount, remoteLinesOfCode);
        double newFindingsDensity = calculateFindingsDensity(
                (completeRemoteFindingsCount - remoteFindingsCount) + localFindingsCount, localLinesOfCode);
        return (newFindingsDensity - remoteFindingsDensity) / remoteFindingsDensity;
    }

    private static double calculateFindingsDensity(int findingsCount, double linesOfCode) {
        // linesOfCode is a double, so the division is floating point rather than truncating.
        return (findingsCount / linesOfCode) * 1000;
    }

    private FindingInstanceComparisonDiffEntry.FindingsCount getFindingsCount() {
        // The component order (normal, tolerated, false positive) must match the FindingsCount
        // accessors used in the acceptance checks.
        return new FindingInstanceComparisonDiffEntry.FindingsCount(normalFindingsCount, toleratedCategoriesValue,
                falsePositiveCategoriesValue);
    }

}
