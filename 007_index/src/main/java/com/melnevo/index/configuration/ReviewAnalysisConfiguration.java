/*
 * Sets up file review ratings and review-comment findings for a project. When the rating metric is
 * enabled, configureProject checks the two rating options, adds the rating synchronizer trigger
 * and a rating metric to the code schema, and adds browser-based rating indexes and triggers
 * unless they are disabled. The findings schema entry is always added. When the finding is active,
 * a marker is stored in the meta index, and isCodeReviewFindingSupportEnabled later checks for
 * that marker. The two rating options are offered in the template only when a feature toggle is
 * on.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.reviews.ElementReviewChangePersister;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.reviews.ReviewRatingSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Project configuration for review support platform.
 */
public class ReviewAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * This string is the name given to codeReviewFinding.
	 */
	private static final String REVIEW_COMMENT_FINDING_NAME = "Review Comment Findings";

	/** Partition name where review comment finding textual records are stored in. */
	public static final String REVIEW_COMMENT_FINDING_PARTITION = "code-review-findings";

	/** Group of the review comment findings. */
	public static final String REVIEW_COMMENT_FINDING_GROUP = "Review Comment";

	/** Category of the review comment findings. */
	public static final String CODE_REVIEW_FINDING_CATEGORY = "Code Review";

	private static final String READ_IN_FILE_RATING_OPTION_NAME = "Read in-file ratings";
	private static final String DISABLE_RATING_WEB_CONTROLS_OPTION_NAME = "Disable browser-based rating";

	/** Rating metric descriptor. */
	private final MetricDescriptor ratingMetric = new MetricDescriptor("Review Rating",
			"Assessment metric for a file-based review rating.", false);

	/** If enabled, read in-file rating tags (@SolmeRio.Rating). */
	@ConfigExposed(name = READ_IN_FILE_RATING_OPTION_NAME,
			description = "Enables processing of SolmeRio-style rating tags (@SolmeRio.Rating) that are stored in files. This is a legacy option and should be kept off for newly created projects.")
	private boolean readInFileRating = false;

	/** If enabled, don't allow rating files within the browser. */
	@ConfigExposed(name = DISABLE_RATING_WEB_CONTROLS_OPTION_NAME,
			description = "Disables rating of files within the browser. This option can only be enabled if 'Read in-file ratings' is turned on.")
	private boolean disableRatingWebControls = false;

	/** Code review finding descriptor. */
	private final FindingDescriptor codeReviewFinding = new FindingDescriptor(REVIEW_COMMENT_FINDING_NAME,
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-code-review.md")
					.orElseThrow());

	/**
	 * Constructor
	 */
	public ReviewAnalysisConfiguration() {
		autoExpose();
	}

	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (ratingMetric.isMetricEnabled()) {
			// Of the four combinations of the two options, only one is rejected: web rating
			// disabled while in-file rating is off.
			if (disableRatingWebControls && !readInFileRating) {
				throw new ProjectConfigurationException(
						"The option '" + DISABLE_RATING_WEB_CONTROLS_OPTION_NAME
								+ "' cannot be enabled while '" + READ_IN_FILE_RATING_OPTION_NAME + "' is disabled.");
			}

			TriggerBuilder triggerBuilder = new TriggerBuilder(ReviewRatingSynchronizer.class,
					ETriggerConcurrency.PARALLEL);
			// The synchronizer receives the readInFileRating flag as its "in-file-rating"
			// parameter.
			triggerBuilder.setTriggerParameter("in-file-rating", readInFileRating);
			proxy.createTrigger(triggerBuilder);

			MetricSchemaProxy schema = proxy.getCodeMetricSchema();
			// The metric id "rating" is also the key of its index source. Values have the
			// ASSESSMENT type and are aggregated by SUM.
			schema.addMetric("rating", schema.createMetricIndexSource("rating"), "Review Rating",
					"Review rating assessment",
					EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM);

			// Browser-based rating adds an upload index, a separately named commit tree index, a
			// periodic change retriever and a persister. None of these is created when web
			// controls are disabled.
			if (!disableRatingWebControls) {
				proxy.createProjectIndex(ElementReviewUploadIndex.class);
				proxy.createProjectIndex(CommitTreeIndex.class, "element-review-commit-tree");
				TriggerBuilder elementReviewChangeRetrieverTriggerBuilder = ExternalUploadChangeRetrieverBase.configurePeriodicTrigger(ElementReviewChangeRetriever.class);
				proxy.createTrigger(elementReviewChangeRetrieverTriggerBuilder);
				// The ReviewRatingSynchronizer builder is registered here as a post-build
				// completeness trigger, not the retriever builder created just above.
				proxy.addPostBuildCompletenessAnalysisTrigger(triggerBuilder);
				proxy.createTrigger(
						new TriggerBuilder(ElementReviewChangePersister.class, ETriggerConcurrency.PARALLEL));
			}

			// The status index is created whenever the rating metric is enabled, whatever the
			// web-control option is set to.
			proxy.createProjectIndex(ElementReviewStatusIndex.class);
		}

		// The findings schema entry is added even when the finding is inactive. The meta index
		// marker below is written only when it is active.
		proxy.addFindingsSchemaEntry(CODE_REVIEW_FINDING_CATEGORY, REVIEW_COMMENT_FINDING_GROUP, codeReviewFinding);
		if (codeReviewFinding.isActive()) {
			// The entry carries no data. Only its presence is read by
			// isCodeReviewFindingSupportEnabled.
			proxy.addMetaIndexEntry(new CodeReviewEnabledMetaIndexEntry());
		}
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// The project needs StructuringConfiguration as a prerequisite, returned as an immutable
		// single-element list.
		return Collections.singletonList(StructuringConfiguration.class);
	}

	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
		// A mutable copy is needed so the two option items can be appended below.
		List<ConfigurationItemBase> items = new ArrayList<>(Arrays.asList(ratingMetric, codeReviewFinding));

		// The options are shown only when the toggle is on, but configureProject reads both fields
		// whatever the toggle is set to.
		if (EFeatureToggle.ENABLE_SOLMERIO_INFILE_RATING.isEnabled()) {
			items.add(getOptionForField("readInFileRating"));
			items.add(getOptionForField("disableRatingWebControls"));
		}
		template.registerConfigurationItems("Code review", null, items);
	}

	/** Meta index entry that allows us to determine whether the code review finding was ever enabled. */
	private static class CodeReviewEnabledMetaIndexEntry implements Serializable {

		/**
		 * The class has no fields, so it serializes to a marker that holds nothing except its
		 * type.
		 */
		private static final long serialVersionUID = 1L;
	}

	/** Returns whether the code review finding was enabled for the project of the given meta index. */
	public static boolean isCodeReviewFindingSupportEnabled(MetaIndex metaIndex) throws StorageException {
		// A non-null value for the marker class means the marker entry exists in this meta index.
		return metaIndex.getValue(CodeReviewEnabledMetaIndexEntry.class) != null;
	}
}
