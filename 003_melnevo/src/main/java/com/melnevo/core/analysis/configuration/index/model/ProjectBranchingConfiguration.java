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

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Configuration of how to interpret branches of the project in Melnevo.
 */
@IndexValueClass
public class ProjectBranchingConfiguration implements MetaIndex.IMetaIndexEntry {

	private static final long serialVersionUID = 1L;

	/** The list of configured branch names and their respective start dates. */
	@JsonProperty
	@VisibleForTesting
	final List<BranchConfiguration> branchConfigurations = new ArrayList<>();

	/** Checks the data elements of this object for correctness and throws an exception if any is invalid. */
	public void checkConsistency() throws ProjectConfigurationException {
		// An empty list gives null here, which is reported as having no configurations.
		BranchConfiguration lastBranchConfiguration = CollectionUtils.getLast(branchConfigurations);
		if (lastBranchConfiguration == null) {
			throw new ProjectConfigurationException("No branch configurations provided!");
		}
		// The catch-all must come last because lookup stops at the first match; without it some
		// branches would get no configuration.
		if (!lastBranchConfiguration.branchNamePattern.equals(".*")) {
			throw new ProjectConfigurationException(
					"The last pattern for branching configuration must match all branches, i.e. be '.*'!");
		}
		for (BranchConfiguration branchConfiguration : branchConfigurations) {
			try {
				// this call tests whether the pattern is valid
				Pattern.compile(branchConfiguration.branchNamePattern);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Pattern '" + branchConfiguration.branchNamePattern
								+ "' in branching configuration is not a valid regular expression: " + e.getMessage(),
						e);
			}
			// Each start date is also checked here, so storeStartDatesAsTimestamp cannot fail on
			// data that already passed this check.
			branchConfiguration.getParsedDateOrThrowException();
		}
	}

	/**
	 * Returns the {@link BranchConfiguration} for the given branch. All configurations are evaluated sequentially.
	 * If one pattern matches, the configuration is selected and the evaluation stops. The last configuration has to
	 * be a catch-all expression, i.e. the pattern has to be ".*".
	 */
	public Optional<BranchConfiguration> getBranchConfiguration(String branchName) {
		// Order matters: earlier, more specific patterns must come before the catch-all ".*".
		for (BranchConfiguration branchConfiguration : branchConfigurations) {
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

	/**
	 * Add a {@link BranchConfiguration} to this {@link ProjectBranchingConfiguration}.
	 */
	public void addBranchConfiguration(BranchConfiguration branchConfiguration) {
		this.branchConfigurations.add(branchConfiguration);
	}

	/**
	 * Stores start dates of branches as timestamps in {@link BranchConfiguration#startTimestamp}.
	 */
	public void storeStartDatesAsTimestamp() throws ProjectConfigurationException {
		for (BranchConfiguration branchConfiguration : branchConfigurations) {
			// Fills a field that is ignored by JSON, so this has to run again after each
			// deserialization; until then the timestamp stays 0.
			branchConfiguration.startTimestamp =
					branchConfiguration.getParsedDateOrThrowException().toInstant().toEpochMilli();
		}
	}

	/**
	 * Return the smallest start timestamp of any of the {@link BranchConfiguration}s.
	 */
	public OptionalLong getMinimalStartTimestamp() {
		// Gives an empty result only when there are no configurations; timestamps that were never
		// stored count as 0 and become the minimum.
		return branchConfigurations.stream().mapToLong(BranchConfiguration::getStartTimestamp).min();
	}

	/**
	 * Returns all {@link BranchConfiguration#startDate} that are relative.
	 */
	public List<String> getRelativeStartDates() {
		return branchConfigurations.stream().map(branchConfiguration -> branchConfiguration.startDate).filter(
				ConnectorUtils::isRelativeDate).toList();
	}

	/**
	 * Returns the number of {@link BranchConfiguration}s.
	 */
	public int numberOfConfigurations() {
		return branchConfigurations.size();
	}

	/** Associates a branch name pattern with a start date. */
	@IndexValueClass
	public static class BranchConfiguration implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The regular expression of the branches that are associated with the defined date. The pattern is
		 * applied using {@link java.util.regex.Matcher#matches()}.
		 */
		@JsonProperty
		private final String branchNamePattern;

		/** The compiled branch name pattern {@link #branchNamePattern}. */
		private transient Pattern compiledBranchNamePattern;

		/** The date. */
		@JsonProperty
		private String startDate;

		/** Same date but in {@link java.time.Instant#toEpochMilli()}. */
		@JsonIgnore
		private long startTimestamp;

		/** Constructor */
		@JsonCreator
		public BranchConfiguration(
				@JsonProperty String branchNamePattern, @JsonProperty String startDate) {
			this.branchNamePattern = branchNamePattern;
			this.startDate = startDate;
		}

		/**
		 * Checks whether the given branch matches {@link #branchNamePattern}. The pattern is applied using
		 * {@link java.util.regex.Matcher#matches()}.
		 */
		private boolean includesBranch(String branchName) {
			// The pattern is compiled lazily and kept; an invalid pattern throws
			// PatternSyntaxException here unless checkConsistency rejected it before.
			if (compiledBranchNamePattern == null) {
				compiledBranchNamePattern = Pattern.compile(branchNamePattern);
			}
			// matches() needs the whole name to fit, so "release" does not match a branch named
			// "release/1.0".
			return compiledBranchNamePattern.matcher(branchName).matches();
		}

		/**
		 * Returns the attribute {@link #startDate} parsed in a specified format, throws exceptions if it can't be parsed.
		 */
		private ZonedDateTime getParsedDateOrThrowException() throws ProjectConfigurationException {
			return ConnectorUtils.parseDate(startDate)
					.orElseThrow(
							() -> new ProjectConfigurationException(
									"Date '" + startDate + "' for branch pattern '" + branchNamePattern
											+ "' is not valid!"));
		}

		public long getStartTimestamp() {
			return startTimestamp;
		}

		@Override
		public int hashCode() {
			// The derived timestamp is left out, so equality depends only on the pattern and the
			// date as written.
			return Objects.hash(branchNamePattern, startDate);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof BranchConfiguration) {
				BranchConfiguration other = (BranchConfiguration) obj;
				return Objects.equals(branchNamePattern, other.branchNamePattern)
						&& Objects.equals(startDate, other.startDate);
			}
			return false;
		}

	}

}
