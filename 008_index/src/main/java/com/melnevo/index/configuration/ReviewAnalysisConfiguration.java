/*
 * Sets up the element-review analysis for a project: a per-code-scope review rating metric and a
 * per-code-scope review comment finding. configureProjectInternal runs the metric setup and then
 * the finding setup, and each first keeps only the code scopes where its descriptor is enabled or
 * active, returning early when none remain. The metric part wires the rating synchronizer, the
 * rating metric schema and the element-review upload, commit-tree, retrieval, persistence and
 * status machinery. The finding part registers one schema entry per active scope and stores those
 * scopes in a meta index entry. The static isCodeReviewFindingSupportEnabled later reads that
 * entry back for a given path.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.reviews.ElementReviewChangeContentUpdater;
import com.melnevo.index.reviews.ElementReviewChangePersister;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.reviews.ReviewRatingSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Analysis configuration for element-based code reviews.
 */
public class ReviewAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Used only as the name of the finding descriptor below.
	 */
	private static final String REVIEW_COMMENT_FINDING_NAME = "Review Comment Findings";

	/**
	 * The partition under which code review findings are saved.
	 */
	public static final String REVIEW_COMMENT_FINDING_PARTITION = "code-review-findings";

	public static final String REVIEW_COMMENT_FINDING_GROUP = "Review Comment";

	public static final String CODE_REVIEW_FINDING_CATEGORY = "Code Review";

	/**
	 * Wraps the rating metric descriptor for the default code scope; getValue(codeScope) yields
	 * the descriptor whose isMetricEnabled drives configureMetrics.
	 */
	private final CodeScopeAware<MetricDescriptor> ratingMetric = CodeScopeAware.defaultCodeScopeWithValue(
			new MetricDescriptor("Review Rating", "Assessment metric for a file-based review rating.", false));

	/**
	 * The finding applies to every ELanguage, starts at YELLOW enablement and takes its
	 * description from a markdown resource looked up relative to this class; orElseThrow makes
	 * construction fail if that description cannot be loaded.
	 */
	private final CodeScopeAware<FindingDescriptor> codeReviewFinding = CodeScopeAware.defaultCodeScopeWithValue(
			new FindingDescriptor(REVIEW_COMMENT_FINDING_NAME, EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
					EFindingEnablement.YELLOW,
					CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-code-review.md").orElseThrow()));

	@Override
	public void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Metrics and findings are configured independently, so an early return in one never skips
		// the other.
		configureMetrics(proxy);
		configureFindings(proxy);
	}

	private void configureMetrics(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Keeps only scopes whose rating metric is enabled; with none, no trigger, schema metric
		// or review index is created.
		List<CodeScopeName> metricEnabledCodeScopes = proxy.getCodeScopeNames().stream()
				.filter(codeScope -> ratingMetric.getValue(codeScope).isMetricEnabled()).toList();
		if (metricEnabledCodeScopes.isEmpty()) {
			return;
		}

		// The synchronizer runs in parallel and receives exactly the enabled scopes as its
		// "enabledCodeScopes" parameter.
		TriggerBuilder triggerBuilder = new TriggerBuilder(ReviewRatingSynchronizer.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setTriggerParameter("enabledCodeScopes", ITriggerParameter.of(metricEnabledCodeScopes));
		proxy.createTrigger(triggerBuilder);

		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		// The rating is an assessment-valued metric read from the "rating" index source and summed
		// when aggregated over directories.
		schema.addMetric("rating", schema.createMetricIndexSource("rating"), "Review Rating",
				"Review rating assessment", EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM);

		proxy.createProjectIndex(ElementReviewUploadIndex.class);

		// The commit tree index is created under the fixed name "element-review-commit-tree".
		proxy.createProjectIndex(CommitTreeIndex.class, "element-review-commit-tree");
		TriggerBuilder elementReviewChangeRetrieverTriggerBuilder = ExternalUploadChangeRetrieverBase
				.configurePeriodicTrigger(ElementReviewChangeRetriever.class);
		// The name returned for the retriever trigger is kept so it can be registered below as a
		// post-build completeness analysis trigger.
		String changeRetrieverTriggerName = proxy.createTrigger(elementReviewChangeRetrieverTriggerBuilder,
				EExternalUploadType.ELEMENT_REVIEW.getConnectorId());
		// The persister and the content updater below are bound to the same element-review
		// connector id as the retriever.
		proxy.createTrigger(new TriggerBuilder(ElementReviewChangePersister.class),
				EExternalUploadType.ELEMENT_REVIEW.getConnectorId());
		proxy.addPostBuildCompletenessAnalysisTrigger(changeRetrieverTriggerName);

		proxy.createTrigger(new TriggerBuilder(ElementReviewChangeContentUpdater.class, ETriggerConcurrency.PARALLEL),
				EExternalUploadType.ELEMENT_REVIEW.getConnectorId());
		proxy.createProjectIndex(ElementReviewStatusIndex.class);
	}

	private void configureFindings(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Same per-scope filtering as for metrics, but on the finding descriptor's isActive flag.
		List<CodeScopeName> codeScopesWithActivatedFinding = proxy.getCodeScopeNames().stream()
				.filter(codeScope -> codeReviewFinding.getValue(codeScope).isActive()).toList();
		if (codeScopesWithActivatedFinding.isEmpty()) {
			return;
		}

		// One findings schema entry per active scope, all under the "Code Review" category and
		// "Review Comment" group.
		for (CodeScopeName codeScopeName : codeScopesWithActivatedFinding) {
			proxy.addFindingsSchemaEntry(CODE_REVIEW_FINDING_CATEGORY, REVIEW_COMMENT_FINDING_GROUP,
					codeReviewFinding.getValue(codeScopeName), codeScopeName);
		}

		// Safe to construct here because the early return above guarantees at least one scope,
		// which the entry's constructor requires.
		proxy.addMetaIndexEntry(new CodeReviewEnabledMetaIndexEntry(codeScopesWithActivatedFinding));
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// This configuration declares StructuringConfiguration as a prerequisite.
		return List.of(StructuringConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Exposes options for the template's code scope, then registers the rating metric and
		// finding descriptors of that scope as "Code review" items.
		autoExpose(template.getCodeScope());
		template.registerConfiguration(this);
		template.registerConfigurationItemsCodeScopeAware("Code review", null,
				List.<ConfigurationItemBase>of(ratingMetric.getValue(template.getCodeScope()),
						codeReviewFinding.getValue(template.getCodeScope())));
	}

	/**
	 * Serializable meta index value recording which code scopes have the review finding active; it
	 * is read back by its class as the lookup key.
	 */
	@IndexValueClass
	private static class CodeReviewEnabledMetaIndexEntry implements MetaIndex.IMetaIndexEntry {

		private static final long serialVersionUID = 1L;

		private final Set<CodeScopeName> codeScopeNames;

		private CodeReviewEnabledMetaIndexEntry(Collection<CodeScopeName> codeScopeNames) {
			// An empty entry is rejected, so a stored entry always names at least one scope.
			if (codeScopeNames.isEmpty()) {
				throw new IllegalArgumentException("codeScopeNames must not be empty");
			}
			// Copying into a HashSet detaches the entry from the caller's collection and collapses
			// duplicate scope names.
			this.codeScopeNames = new HashSet<>(codeScopeNames);
		}

		public UnmodifiableSet<CodeScopeName> getCodeScopeNames() {
			// creating unmodifiable collection before returning, to avoid the internal
			// collection being modified from the outside
			return CollectionUtils.asUnmodifiable(codeScopeNames);
		}
	}

	/**
	 * Returns whether the code review finding is enabled for the code scope in the
	 * meta index.
	 */
	private static boolean isCodeReviewFindingSupportEnabled(MetaIndex metaIndex, CodeScopeName codeScopeName)
			throws StorageException {
		// Looked up by class; a null result means no entry was stored, which configureFindings
		// skips when no scope is active, so the answer is false.
		CodeReviewEnabledMetaIndexEntry entry = (CodeReviewEnabledMetaIndexEntry) metaIndex
				.getValue(CodeReviewEnabledMetaIndexEntry.class);
		if (entry == null) {
			return false;
		}
		return entry.getCodeScopeNames().contains(codeScopeName);
	}

	/**
	 * Returns whether the code review finding is enabled.
	 */
	public static boolean isCodeReviewFindingSupportEnabled(UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Short-circuits to false when the path maps to no code scope; the meta index is opened
		// with a null history access option.
		Optional<CodeScopeName> codeScope = getCodeScopeName(uniformPath, projectStorageSystem, historyAccessOption);
		return codeScope.isPresent() && isCodeReviewFindingSupportEnabled(
				projectStorageSystem.openProjectIndex(MetaIndex.class, null), codeScope.get());
	}

	private static Optional<CodeScopeName> getCodeScopeName(UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// A code-scopes path carries its scope directly; any other path is resolved through the
		// mapping index at the requested history state.
		if (uniformPath.isCodeScopesPath()) {
			return uniformPath.getCodeScope();
		}
		CodeScopesMappingIndex mappingIndex = projectStorageSystem.openProjectIndex(CodeScopesMappingIndex.class,
				historyAccessOption);
		return mappingIndex.getCodeScope(uniformPath);
	}
}
