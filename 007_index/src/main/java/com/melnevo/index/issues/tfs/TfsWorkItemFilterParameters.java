/*
 * Holds area, iteration and tag include/exclude criteria, bound as step parameters under the
 * prefixes "area.", "iteration." and "tag.". setTriggerParameters writes the same prefixed names
 * back out, either to a TriggerBuilder or to a plain map. buildWiqlClause turns the criteria into
 * one WIQL condition: the area, iteration and tag parts are ANDed together, and each part is its
 * include clause AND NOT its exclude clause. Path parts use UNDER per path, joined with OR, when
 * their recursive flag is set, and an IN list otherwise. Tag parts use CONTAINS per tag, joined
 * with OR.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.tfs.wiql.EWiqlWhereClauseCombinator;
import com.melnevo.core.tfs.wiql.IWiqlWhereOperator;
import com.melnevo.core.tfs.wiql.WiqlWhereClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Filter criteria for requesting work items.
 */
@SuppressWarnings("SpellCheckingInspection")
public class TfsWorkItemFilterParameters {

	/**
	 * The prefix used for the parameters related to the area paths.
	 */
	private static final String AREA_PREFIX = "area.";

	/**
	 * The prefix used for the parameters related to the iteration paths.
	 */
	private static final String ITERATION_PREFIX = "iteration.";

	/**
	 * The prefix used for the parameters related to the tags.
	 */
	private static final String TAG_PREFIX = "tag.";

	/**
	 * The prefix is prepended to the nested names, giving "area.included", "area.excluded",
	 * "area.include-recursive" and "area.exclude-recursive".
	 */
	@StepParameterObject(namePrefix = AREA_PREFIX)
	private final IncludeExcludeRecursiveFilterParameters areaFilter;

	@StepParameterObject(namePrefix = ITERATION_PREFIX)
	private final IncludeExcludeRecursiveFilterParameters iterationFilter;

	/**
	 * Tags have no recursive flags, so only "tag.included" and "tag.excluded" exist.
	 */
	@StepParameterObject(namePrefix = TAG_PREFIX)
	private final IncludeExcludeFilterParameters tagFilter;

	/**
	 * Creates filter parameters that include everything.
	 */
	public TfsWorkItemFilterParameters() {
		// Each sub-filter starts with empty sets and both recursive flags false.
		this.areaFilter = new IncludeExcludeRecursiveFilterParameters();
		this.iterationFilter = new IncludeExcludeRecursiveFilterParameters();
		this.tagFilter = new IncludeExcludeFilterParameters();
	}

	/**
	 * The sub-filters are stored as passed, with no null check; a null one would make
	 * buildWiqlClause and setTriggerParameters throw a NullPointerException.
	 */
	public TfsWorkItemFilterParameters(IncludeExcludeRecursiveFilterParameters areaFilter,
			IncludeExcludeRecursiveFilterParameters iterationFilter, IncludeExcludeFilterParameters tagFilter) {
		this.areaFilter = areaFilter;
		this.iterationFilter = iterationFilter;
		this.tagFilter = tagFilter;
	}

	/**
	 * Each sub-filter writes its own keys under its prefix, so the three never collide.
	 */
	public void setTriggerParameters(TriggerBuilder builder) {
		areaFilter.setTriggerParameters(builder, AREA_PREFIX);
		iterationFilter.setTriggerParameters(builder, ITERATION_PREFIX);
		tagFilter.setTriggerParameters(builder, TAG_PREFIX);
	}

	/**
	 * The values put into the map are the sub-filters' own sets and booleans, not
	 * trigger-parameter wrappers.
	 */
	@VisibleForTesting
	public void setTriggerParameters(Map<String, Object> parameters) {
		areaFilter.setTriggerParameters(parameters, AREA_PREFIX);
		iterationFilter.setTriggerParameters(parameters, ITERATION_PREFIX);
		tagFilter.setTriggerParameters(parameters, TAG_PREFIX);
	}

	/**
	 * Empty sets get no special handling here; they still pass through combine or collection,
	 * which decide how they render. Example: area included {A} with include-recursive, and tags
	 * included {x, y}. This gives area (AreaPath UNDER A) AND NOT (excluded areas), then the
	 * iteration part, then tags (Tags CONTAINS x OR Tags CONTAINS y) AND NOT (excluded tags).
	 */
	public WiqlWhereClause buildWiqlClause() {
		List<WiqlWhereClause> clauses = new ArrayList<>();
		clauses.add(buildIncludeExcludeClause("System.AreaPath", areaFilter));
		clauses.add(buildIncludeExcludeClause("System.IterationPath", iterationFilter));
		clauses.add(buildContainsClauses("System.Tags", tagFilter));
		return WiqlWhereClause.combine(EWiqlWhereClauseCombinator.AND, clauses);
	}

	/**
	 * A work item passes if it contains at least one included tag and none of the excluded tags.
	 */
	private static WiqlWhereClause buildContainsClauses(String field,
			IncludeExcludeFilterParameters filter) {
		return WiqlWhereClause.combine(
				EWiqlWhereClauseCombinator.AND,
				List.of(
						buildContainsClause(field, filter.getIncluded()),
						buildContainsClause(field, filter.getExcluded()).negated()
				)
		);
	}

	/**
	 * Despite the parameter name, this method also builds the excluded-tag clause, which the
	 * caller then negates.
	 */
	private static WiqlWhereClause buildContainsClause(String field,
			Collection<String> included) {
		return WiqlWhereClause.combine(
				EWiqlWhereClauseCombinator.OR,
				included.stream()
						.map(tag -> WiqlWhereClause.simple(
								field, IWiqlWhereOperator.EWiqlSimpleOperator.CONTAINS, tag
						))
						.toList()
		);
	}

	/**
	 * The include side and the exclude side each use their own recursive flag, so a tree can be
	 * included recursively while single exact paths are excluded.
	 */
	private static WiqlWhereClause buildIncludeExcludeClause(String field,
			IncludeExcludeRecursiveFilterParameters filter) {
		return WiqlWhereClause.combine(
				EWiqlWhereClauseCombinator.AND,
				List.of(
						buildPathClause(field, filter.isIncludeRecursive(), filter.getIncluded()),
						buildPathClause(field, filter.isExcludeRecursive(), filter.getExcluded()).negated()
				)
		);
	}

	/**
	 * Example: values {P\A, P\B}. With recursive set this gives field UNDER P\A OR field UNDER
	 * P\B, which in WIQL also matches sub-paths. Otherwise it gives field IN (P\A, P\B), which
	 * matches only those exact paths.
	 */
	private static WiqlWhereClause buildPathClause(String field, boolean recursive,
			Collection<String> values) {
		if (recursive) {
			return WiqlWhereClause.combine(
					EWiqlWhereClauseCombinator.OR,
					values.stream()
							.map(path -> WiqlWhereClause.simple(
									field, IWiqlWhereOperator.EWiqlSimpleOperator.UNDER, path
							))
							.toList()
			);
		} else {
			return WiqlWhereClause.collection(
					field, IWiqlWhereOperator.EWiqlCollectionOperator.IN, values
			);
		}
	}

	@Override
	public String toString() {
		return "TfsWorkItemFilterParameters{" +
				"areaFilter=" + areaFilter +
				", iterationFilter=" + iterationFilter +
				", tagFilter=" + tagFilter +
				'}';
	}

	/**
	 * Two string sets, included and excluded, read from the optional "included" and "excluded"
	 * step parameters.
	 */
	public static class IncludeExcludeFilterParameters {

		/**
		 * The name used for the included parameter.
		 */
		private static final String INCLUDED_PARAMETER_NAME = "included";

		/**
		 * The name used for the excluded parameter.
		 */
		private static final String EXCLUDED_PARAMETER_NAME = "excluded";

		/**
		 * The values that should be included.
		 * <p>
		 * The set is empty by default.
		 */
		@StepParameter(value = INCLUDED_PARAMETER_NAME, optional = true)
		private final Set<String> included;

		/**
		 * The values that should be excluded.
		 * <p>
		 * The set is empty by default.
		 */
		@StepParameter(value = EXCLUDED_PARAMETER_NAME, optional = true)
		private final Set<String> excluded;

		/**
		 * Empty sets make both clauses built from this filter empty.
		 */
		public IncludeExcludeFilterParameters() {
			this(Collections.emptySet(), Collections.emptySet());
		}

		public IncludeExcludeFilterParameters(
				Collection<String> included,
				Collection<String> excluded
		) {
			// Copying into new HashSets drops duplicates and detaches the fields from the caller's
			// collections. A null argument throws a NullPointerException.
			this.included = new HashSet<>(included);
			this.excluded = new HashSet<>(excluded);
		}

		/**
		 * Callers receive the set typed as UnmodifiableSet, so the filter's contents cannot be
		 * edited through these getters.
		 */
		public UnmodifiableSet<String> getIncluded() {
			return CollectionUtils.asUnmodifiable(included);
		}

		public UnmodifiableSet<String> getExcluded() {
			return CollectionUtils.asUnmodifiable(excluded);
		}

		/**
		 * Package-private, so only the enclosing class drives it. Each set is wrapped with
		 * ITriggerParameter.of under prefix plus name.
		 */
		void setTriggerParameters(TriggerBuilder builder, String prefix) {
			builder.setTriggerParameter(prefix + INCLUDED_PARAMETER_NAME, ITriggerParameter.of(included));
			builder.setTriggerParameter(prefix + EXCLUDED_PARAMETER_NAME, ITriggerParameter.of(excluded));
		}

		@VisibleForTesting
		public void setTriggerParameters(Map<String, Object> parameters, String prefix) {
			// The live field sets are put into the map directly.
			parameters.put(prefix + INCLUDED_PARAMETER_NAME, included);
			parameters.put(prefix + EXCLUDED_PARAMETER_NAME, excluded);
		}

		@Override
		public String toString() {
			return "IncludeExcludeFilterParameters{" +
					"included=" + included +
					", excluded=" + excluded +
					'}';
		}
	}

	/**
	 * Adds per-side recursive flags for hierarchical paths such as areas and iterations.
	 */
	public static class IncludeExcludeRecursiveFilterParameters extends IncludeExcludeFilterParameters {

		/**
		 * The name used for the include-recursive parameter.
		 */
		private static final String INCLUDE_RECURSIVE_PARAMETER_NAME = "include-recursive";

		/**
		 * The name used for the exclude-recursive parameter.
		 */
		private static final String EXCLUDE_RECURSIVE_PARAMETER_NAME = "exclude-recursive";

		/**
		 * Indicates whether sub-paths of the included paths should be included implicitly.
		 */
		@StepParameter(value = INCLUDE_RECURSIVE_PARAMETER_NAME, optional = true)
		private boolean includeRecursive;

		/**
		 * Indicates whether sub-paths of the excluded paths should be excluded implicitly.
		 */
		@StepParameter(value = EXCLUDE_RECURSIVE_PARAMETER_NAME, optional = true)
		private boolean excludeRecursive;

		/**
		 * The implicit super() gives empty sets, and both flags keep their default of false.
		 */
		public IncludeExcludeRecursiveFilterParameters() {
		}

		public IncludeExcludeRecursiveFilterParameters(
				Collection<String> included,
				boolean includeRecursive,
				Collection<String> excluded,
				boolean excludeRecursive
		) {
			// The superclass copies both collections into new sets.
			super(included, excluded);
			this.includeRecursive = includeRecursive;
			this.excludeRecursive = excludeRecursive;
		}

		public boolean isIncludeRecursive() {
			return includeRecursive;
		}

		public boolean isExcludeRecursive() {
			return excludeRecursive;
		}

		@Override
		void setTriggerParameters(TriggerBuilder builder, String prefix) {
			// The base set keys are written first. The flags are then passed as plain booleans,
			// without ITriggerParameter.of.
			super.setTriggerParameters(builder, prefix);
			builder.setTriggerParameter(prefix + INCLUDE_RECURSIVE_PARAMETER_NAME, includeRecursive);
			builder.setTriggerParameter(prefix + EXCLUDE_RECURSIVE_PARAMETER_NAME, excludeRecursive);
		}

		@Override
		public void setTriggerParameters(Map<String, Object> parameters, String prefix) {
			super.setTriggerParameters(parameters, prefix);
			// Writes the same four key names as the TriggerBuilder overload.
			parameters.put(prefix + INCLUDE_RECURSIVE_PARAMETER_NAME, includeRecursive);
			parameters.put(prefix + EXCLUDE_RECURSIVE_PARAMETER_NAME, excludeRecursive);
		}

		@Override
		public String toString() {
			// The flags are printed first, followed by the superclass string with the sets.
			return "IncludeExcludeRecursiveFilterParameters{" +
					"includeRecursive=" + includeRecursive +
					", excludeRecursive=" + excludeRecursive +
					"} " + super.toString();
		}
	}
}
