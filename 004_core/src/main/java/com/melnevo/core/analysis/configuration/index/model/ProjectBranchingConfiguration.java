package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Branching configuration describing the start dates of branches, matched by branch name patterns.
 */
@IndexValueClass
public class ProjectBranchingConfiguration implements Serializable {

    /** Version ID of this class. Change if the format changes. */
    private static final long serialVersionUID = 1L;

    /**
     * The branch configurations. They are searched in order for the first configuration matching a branch.
     */
    @JsonProperty("branchConfigurations")
    @VisibleForTesting
    final List<BranchConfiguration> branchConfigurations = new ArrayList<>();

    /**
     * Checks the consistency of the configuration.
     *
     * @throws ProjectConfigurationException if there is no configuration, the last pattern is not '.*', or a
     *                                       configuration contains an invalid regex or date
     */
    public void checkConsistency() throws ProjectConfigurationException {
        // An empty list yields null here and is rejected before the pattern check below would
        // dereference it.
        BranchConfiguration lastBranchConfiguration = CollectionUtils.getLast(branchConfigurations);
        if (lastBranchConfiguration == null) {
            throw new ProjectConfigurationException("No branch configurations provided!");
        }
        // Requiring a trailing '.*' guarantees that getBranchConfiguration finds a match for every
        // branch once this check passes.
        if (!lastBranchConfiguration.branchNamePattern.equals(".*")) {
            throw new ProjectConfigurationException("The last pattern for branching configuration must match all branches, i.e. be '.*'!");
        }

        for (BranchConfiguration branchConfiguration : branchConfigurations) {
            try {
                // Compiled only to validate; the compiled result is not kept, includesBranch
                // compiles it again lazily.
                Pattern.compile(branchConfiguration.branchNamePattern);
            } catch (PatternSyntaxException e) {
                throw new ProjectConfigurationException(
                        "Pattern '" + branchConfiguration.branchNamePattern + "' in branching configuration is not a valid regular expression: " + e.getMessage(),
                        e);
            }
            branchConfiguration.getParsedDateOrThrowException(); // throws an exception if date is invalid
        }
    }

    /**
     * Returns the branch-configuration for the passed branch or {@link Optional#empty()}, if no configuration
     * corresponds to the branch.
     */
    public Optional<BranchConfiguration> getBranchConfiguration(String branchName) {
        // First match wins, so more specific patterns must come before broader ones, with '.*'
        // last.
        for (ProjectBranchingConfiguration.BranchConfiguration branchConfiguration : branchConfigurations) {
            if (branchConfiguration.includesBranch(branchName)) {
                return Optional.of(branchConfiguration);
            }
        }
        return Optional.empty();
    }

    @Override
    public int hashCode() {
        return Objects.hash(branchConfigurations);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProjectBranchingConfiguration) {
            ProjectBranchingConfiguration other = (ProjectBranchingConfiguration) obj;
            return Objects.equals(branchConfigurations, other.branchConfigurations);
        }
        return false;
    }

    public void addBranchConfiguration(ProjectBranchingConfiguration.BranchConfiguration branchConfiguration) {
        branchConfigurations.add(branchConfiguration);
    }

    public void storeStartDatesAsTimestamp() throws ProjectConfigurationException {
        for (ProjectBranchingConfiguration.BranchConfiguration branchConfiguration : branchConfigurations) {
            // Must run before getStartTimestamp or getMinimalStartTimestamp are used, since
            // startTimestamp is not serialized to JSON and otherwise stays 0. Stops at the first
            // invalid date, leaving earlier entries already updated.
            branchConfiguration.startTimestamp = branchConfiguration.getParsedDateOrThrowException().toInstant().toEpochMilli();
        }
    }

    /** Get minimal value of timestamp from every {@link BranchConfiguration} or empty, if the list is empty. */
    public OptionalLong getMinimalStartTimestamp() {
        // Empty only when there are no configurations; unconverted entries contribute 0 and thus
        // become the minimum.
        return branchConfigurations.stream().mapToLong(BranchConfiguration::getStartTimestamp).min();
    }

    public List<String> getRelativeStartDates() {
        // Keeps only the dates ConnectorUtils treats as relative.
        return branchConfigurations.stream().map(branchConfiguration -> branchConfiguration.startDate).filter(ConnectorUtils::isRelativeDate)
                .toList();
    }

    public int numberOfConfigurations() {
        return branchConfigurations.size();
    }

    /** A configuration for a single branch. */
    @IndexValueClass
    public static class BranchConfiguration implements Serializable {

        /** Version ID of this class. Change if the format changes. */
        private static final long serialVersionUID = 1L;

        private static final String BRANCH_NAME_PATTERN_PROPERTY = "branchNamePattern";
        private static final String START_DATE_PROPERTY = "startDate";

        @JsonProperty(BRANCH_NAME_PATTERN_PROPERTY)
        private final String branchNamePattern;

        /**
         * Transient and lazily rebuilt, so deserialized instances recompile the pattern on first
         * use instead of storing it.
         */
        private transient Pattern compiledBranchNamePattern;

        @JsonProperty(START_DATE_PROPERTY)
        private String startDate;

        /**
         * Derived from startDate by storeStartDatesAsTimestamp and excluded from JSON, hashCode
         * and equals.
         */
        @JsonIgnore
        private long startTimestamp;

        /** Creates an instance of this from its JSON properties. */
        @JsonCreator
        public BranchConfiguration(@JsonProperty(BRANCH_NAME_PATTERN_PROPERTY) String branchNamePattern,
                                   @JsonProperty(START_DATE_PROPERTY) String startDate) {
            this.branchNamePattern = branchNamePattern;
            this.startDate = startDate;
        }

        private boolean includesBranch(String branchName) {
            // Not synchronized; concurrent first calls may each compile the pattern, which only
            // costs repeated work since the result is the same.
            if (compiledBranchNamePattern == null) {
                compiledBranchNamePattern = Pattern.compile(branchNamePattern);
            }
            // matches() requires the whole branch name to match, so a pattern "main" does not
            // match "main-2".
            return compiledBranchNamePattern.matcher(branchName).matches();
        }

        /** Returns the parsed start date of this branch or throws if it is not valid. */
        private ZonedDateTime getParsedDateOrThrowException() throws ProjectConfigurationException {
            // Both absolute and relative dates go through this parser; any unparsable value,
            // including null, becomes a ProjectConfigurationException naming the pattern.
            return ConnectorUtils.parseDate(startDate).orElseThrow(
                    () -> new ProjectConfigurationException("Date '" + startDate + "' for branch pattern '" + branchNamePattern + "' is not valid!"));
        }

        public long getStartTimestamp() {
            return startTimestamp;
        }

        @Override
        public int hashCode() {
            // Covers only the JSON fields, so instances differing just in the derived timestamp or
            // the cached pattern are equal.
            return Objects.hash(branchNamePattern, startDate);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ProjectBranchingConfiguration.BranchConfiguration) {
                ProjectBranchingConfiguration.BranchConfiguration other = (ProjectBranchingConfiguration.BranchConfiguration) obj;
                return Objects.equals(branchNamePattern, other.branchNamePattern) && Objects.equals(startDate, other.startDate);
            }
            return false;
        }
    }
}
