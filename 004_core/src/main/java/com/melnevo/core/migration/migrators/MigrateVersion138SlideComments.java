/*
 * Migrates a stored entity pool to storage version 138 by rewriting serialized classes and their
 * instances in place. migrate runs fixed steps: it adds comment list fields to slide parameter and
 * result classes and drops legacy result fields, then wraps each slide's parameter comments into
 * new render data objects inside the slide's raw render data. After that it turns each badge
 * comment's JSON filter string and blacklist display text into a structured filter settings
 * object, and converts the image slide's fitToSlideWidth field. All helpers work only on the pool
 * they are given and keep no instance state between calls.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedIntField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the comments of report slides, their render data and the finding filters of badge slide comments to the
 * serialized format of storage version 138.
 */
@ThreadSafe
public class MigrateVersion138SlideComments extends ReportSlideMigratorBase {

	/**
	 * Named separately because the image slide parameters class is in
	 * PARAMETER_CLASSES_WITH_COMMENTS and is also rewritten on its own by
	 * migrateImageSlideParameter.
	 */
	private static final String IMAGE_SLIDE_PARAMETERS_CLASS = "com.melnevo.index.quality_report.slides.ImageSlide$ImageSlideParameters";

	/**
	 * Names of the slide parameter classes that get a list field for comments.
	 */
	private static final Set<String> PARAMETER_CLASSES_WITH_COMMENTS = Set.of(
			"com.melnevo.index.quality_report.slides.TaskDetailSlide$TaskDetailSlideParameters",
			"com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide$AssessmentTrendChartSlideParameters",
			"com.melnevo.index.quality_report.slides.FindingDetailSlide$FindingDetailSlideParameters",
			"com.melnevo.index.quality_report.slides.MetricTrendChartSlide$MetricTrendChartSlideParameters",
			"com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide$SystemQualityOverviewSlideParameters",
			"com.melnevo.index.quality_report.slides.MetricBarChartSlide$MetricBarChartSlideParameters",
			"com.melnevo.index.quality_report.slides.TasksSlide$TasksSlideParameters",
			IMAGE_SLIDE_PARAMETERS_CLASS,
			"com.melnevo.index.quality_report.slides.TestGapTreemapSlide$TestGapTreemapSlideParameters");

	/**
	 * Result classes that lose `slideComments` and gain a `comments` list; unlike the parameter
	 * set, it has no entry for the assessment trend chart slide.
	 */
	private static final Set<String> RESULT_CLASSES_WITH_COMMENTS = Set.of(
			"com.melnevo.index.quality_report.slides.TaskDetailSlide$TaskDetailSlideResult",
			"com.melnevo.index.quality_report.slides.FindingDetailSlide$FindingDetailSlideResult",
			"com.melnevo.index.quality_report.slides.MetricTrendChartSlide$TrendChartSlideResult",
			"com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide$SystemQualityOverviewSlideResult",
			"com.melnevo.index.quality_report.slides.MetricBarChartSlide$MetricBarChartSlideResult",
			"com.melnevo.index.quality_report.slides.TasksSlide$TasksSlideResult",
			"com.melnevo.index.quality_report.slides.ImageSlide$ImageSlideResult",
			"com.melnevo.index.quality_report.slides.TestGapTreemapSlide$TestGapTreemapSlideResult");

	/**
	 * Slide classes whose stored instances get wrapped comment render data in step 3 of migrate.
	 */
	private static final Set<String> SLIDE_CLASSES_WITH_COMMENTS = Set.of(
			"com.melnevo.index.quality_report.slides.TasksSlide",
			"com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide",
			"com.melnevo.index.quality_report.slides.FindingDetailSlide",
			"com.melnevo.index.quality_report.slides.ImageSlide",
			"com.melnevo.index.quality_report.slides.TestGapTreemapSlide",
			"com.melnevo.index.quality_report.slides.TaskDetailSlide",
			"com.melnevo.index.quality_report.slides.MetricBarChartSlide",
			"com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide",
			"com.melnevo.index.quality_report.slides.MetricTrendChartSlide"
	);

	/**
	 * A subset of RESULT_CLASSES_WITH_COMMENTS; the task detail and test gap treemap results are
	 * in that set but keep their `slideTitle` field.
	 */
	private static final Set<String> RESULT_CLASSES_WITH_REMOVED_SLIDE_TITLE = Set.of(
			"com.melnevo.index.quality_report.slides.FindingDetailSlide$FindingDetailSlideResult",
			"com.melnevo.index.quality_report.slides.MetricTrendChartSlide$TrendChartSlideResult",
			"com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide$SystemQualityOverviewSlideResult",
			"com.melnevo.index.quality_report.slides.MetricBarChartSlide$MetricBarChartSlideResult",
			"com.melnevo.index.quality_report.slides.TasksSlide$TasksSlideResult",
			"com.melnevo.index.quality_report.slides.ImageSlide$ImageSlideResult");


	// Maps the old display texts of the blacklisting options to the names of the enum literals.
	private static final Map<String, String> BLACKLIST_OPTION_MAPPING = Map.of(
			"Hide false positives and tolerations", "EXCLUDED",
			"Show all", "ALL",
			"Show tolerations", "ONLY_TOLERATED",
			"Show false positives", "ONLY_FALSE_POSITIVES",
			"Show false positives and tolerations", "ONLY_BLACKLISTED",
			"Hide false positives", "HIDE_FALSE_POSITIVES",
			"Hide tolerations", "HIDE_TOLERATED"
	);

	/**
	 * Only used to drop the `type` field from stored slide comments once step 3 has wrapped them.
	 */
	private static final String SLIDE_COMMENT_CLASS = "com.melnevo.index.quality_report.slides.SlideComment";
	/**
	 * Class whose instances are handled twice: wrapComment reads their `text` field in step 3, and
	 * migrateBadgeSlideComment restructures their filter fields in step 4.
	 */
	private static final String BADGE_SLIDE_COMMENT_CLASS = "com.melnevo.index.quality_report.slides.BadgeSlideComment";
	/**
	 * Used both as the declared type of the new `findingFilter` field and as the name of the class
	 * created for its values.
	 */
	private static final String BASIC_FINDINGS_FILTER_SETTINGS_CLASS = "com.melnevo.index.findings.calculation.BasicFindingsFilterSettings";

	/**
	 * Step 3 reads and writes the `comments` field of slide parameters, so step 1 adds that field
	 * first. Step 4 comes after step 3 because wrapComment still reads the badge comments' `text`
	 * before their class is reshaped.
	 */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// 1. We add the `comments` field to the parameter classes.
		for (String parameterClass : PARAMETER_CLASSES_WITH_COMMENTS) {
			// Classes absent from the pool or already having a `comments` field are left as they
			// are, so this call adds the field at most once.
			ensureHasCommentListField(entityPool, parameterClass);
		}

		// 2. We remove the legacy `slideComments` and `slideTitle` fields and add the new `comments` field
		//    to the result classes.
		for (String resultClassName : RESULT_CLASSES_WITH_COMMENTS) {
			// Drops the legacy field before the new list field is added to the same result class.
			removeField(resultClassName, "slideComments", entityPool);
			ensureHasCommentListField(entityPool, resultClassName);
		}
		for (String resultClass : RESULT_CLASSES_WITH_REMOVED_SLIDE_TITLE) {
			removeField(resultClass, "slideTitle", entityPool);
		}

		// 3. We store the wrapped parameter comments of each slide in its raw render data.
		for (String slideClassName : SLIDE_CLASSES_WITH_COMMENTS) {
			// A null result means no class of that name is stored, so there are no instances to
			// migrate.
			SerializedClass slideClass = entityPool.findClass(slideClassName);
			if (slideClass == null) {
				continue;
			}
			List<SerializedObject> slideInstances = SerializedEntityUtils.findInstancesOf(slideClass, entityPool);
			for (SerializedObject slideInstance : slideInstances) {
				// Each slide instance is handled on its own; slides without raw render data are
				// skipped inside the call.
				migrateCommentsForSlide(entityPool, slideInstance);
			}
		}
		// Cleanup of the entity pool
		removeField(SLIDE_COMMENT_CLASS, "type", entityPool);

		// 4. Migrate the finding filters of BadgeSlideComment instances

		SerializedClass badgeCommentClass = entityPool.findClass(BADGE_SLIDE_COMMENT_CLASS);
		// The badge comment objects migrated here are the same objects that step 3 linked into
		// SlideCommentRenderData, so those links now see the new filter layout.
		if (badgeCommentClass != null) {
			migrateBadgeSlideComment(entityPool, badgeCommentClass);
		}

		// 5. Migrate image slide parameters
		migrateImageSlideParameter(entityPool);

		// 6. Remove the SystemQualityOverviewSlideResult.overrides & SystemQualityOverviewSlideResult.includeOptions fields
		removeField(
				"com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide$SystemQualityOverviewSlideResult",
				"overrides", entityPool);
		// Together with the line above, removes the two SystemQualityOverviewSlideResult fields
		// that have no counterpart in the new format.
		removeField(
				"com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide$SystemQualityOverviewSlideResult",
				"includeOptions", entityPool);
	}

	/**
	 * Replaces the `fitToSlideWidth` field of the image slide parameters by a boolean field that keeps the old value
	 * (or {@code false} if there was none).
	 */
	private static void migrateImageSlideParameter(SerializedEntityPool entityPool) throws IOException {
		// Without a stored image slide parameters class there is nothing to convert.
		SerializedClass imageSlideParameters = entityPool.findClass(IMAGE_SLIDE_PARAMETERS_CLASS);
		if (imageSlideParameters == null) {
			return;
		}

		// With no old field to copy, the new boolean field is simply added with the default false
		// and the per-instance copy is skipped.
		if (!imageSlideParameters.containsField("fitToSlideWidth")) {
			new SerializedClassFieldMigrator(entityPool).addBooleanField(
					IMAGE_SLIDE_PARAMETERS_CLASS,
					"fitToSlideWidth",
					false
			);
			return;
		}

		// rename `fitToSlideWidth` to `oldFitToSlideWidth` and add a new `fitToSlideWidth` field
		imageSlideParameters.renameField("fitToSlideWidth", "oldFitToSlideWidth");
		// The old field is renamed first so the new boolean can take its name, while the old
		// values stay readable under `oldFitToSlideWidth` until the loop below has copied them.
		new SerializedClassFieldMigrator(entityPool).addBooleanField(
				IMAGE_SLIDE_PARAMETERS_CLASS,
				"fitToSlideWidth",
				false
		);

		// migrate `oldFitToSlideWidth` to `fitToSlideWidth`
		List<SerializedObject> imageSlideParameterInstances = SerializedEntityUtils.findInstancesOf(
				imageSlideParameters, entityPool);
		for (SerializedObject imageSlideParameter : imageSlideParameterInstances) {
			// The old field holds a handle to a boxed object whose `value` field carries the flag.
			// For example, a handle to an object with value true gives `fitToSlideWidth` true; a
			// handle that resolves to no object leaves the default false.
			Object oldFitToSlideWidthHandle = imageSlideParameter.getFieldValue("oldFitToSlideWidth");
			SerializedObject oldFitToSlideWidth = (SerializedObject) entityPool.getEntity(
					(Integer) oldFitToSlideWidthHandle,
					SerializedObject.class
			);
			Object oldValue = false;
			if (oldFitToSlideWidth != null) {
				oldValue = oldFitToSlideWidth.getFieldValue("value");
			}
			imageSlideParameter.setFieldValue("fitToSlideWidth", oldValue);
		}
		// The temporary field is dropped only after every instance has been copied.
		removeField(IMAGE_SLIDE_PARAMETERS_CLASS, "oldFitToSlideWidth", entityPool);
	}

	/**
	 * Replaces the `comments` of a slide's raw render data with one SlideCommentRenderData per
	 * comment in the slide's parameters, keeping their order. A slide with no render data handle,
	 * or one that resolves to no object, returns early, and its parameters get no list created.
	 */
	private void migrateCommentsForSlide(SerializedEntityPool entityPool, SerializedObject slideInstance)
			throws IOException, MigrationException {
		Object rawRenderDataHandle = slideInstance.getFieldValue("rawRenderData");
		if (rawRenderDataHandle == null) {
			return;
		}
		SerializedObject rawRenderData = (SerializedObject) entityPool.getEntity(
				(Integer) rawRenderDataHandle,
				SerializedObject.class
		);
		if (rawRenderData == null) {
			return;
		}

		// May create an empty list and store it in the parameters, in which case the render data
		// gets an empty list too.
		SerializedObject commentListObject = getSlideParameterComments(entityPool, slideInstance);

		List<SerializedObject> comments = SerializationMigrationUtils.getObjectsFromArrayList(commentListObject,
				entityPool);
		List<SerializedObjectBase> commentRenderData = new ArrayList<>();
		for (SerializedObject comment : comments) {
			// Each comment gets its own wrapper; the comment object itself is referenced by
			// handle, not copied.
			commentRenderData.add(wrapComment(comment, entityPool));
		}
		// The render data field stores the handle of a newly created ArrayList object, not the
		// Java list.
		rawRenderData.setFieldValue("comments",
				SerializationMigrationUtils.createSerializedArrayListObject(commentRenderData, entityPool).getHandle());
	}

	/**
	 * Adds an empty list as the default value of `comments`, but only when the class is stored and
	 * lacks that field.
	 */
	private void ensureHasCommentListField(SerializedEntityPool entityPool, String parameterClass) throws IOException {
		SerializedClass paramsClass = entityPool.findClass(parameterClass);
		if (paramsClass != null) {
			if (!paramsClass.containsField("comments")) {
				new SerializedClassFieldMigrator(entityPool).addListField(parameterClass, "comments",
						SerializationMigrationUtils.createSerializedArrayListObject(List.of(), entityPool).getHandle());
			}
		}
	}

	/**
	 * Builds a SlideCommentRenderData that points to the comment. For a badge comment, it also
	 * parses the comment's `text` as a JSON findings summary and attaches a
	 * SlideFindingBadgeRenderData with the three counts.
	 */
	private SerializedObjectBase wrapComment(SerializedObject comment, SerializedEntityPool entityPool)
			throws IOException, MigrationException {
		// Called for every comment: the first call creates the class, and later calls get back the
		// same class handle.
		int slideCommentRenderDataClassHandle = getOrCreateSlideCommentRenderData(entityPool);
		// Two value slots, one for each field that getOrCreateSlideCommentRenderData declares.
		SerializedObject slideCommentRenderData = new SerializedObject(
				slideCommentRenderDataClassHandle,
				List.of(new SerializedClassValues(2)),
				entityPool
		);
		slideCommentRenderData.setFieldValue("slideComment", comment.getHandle());

		int classHandle = comment.getClassHandle();
		SerializedClass classEntity = (SerializedClass) entityPool.getEntity(
				classHandle,
				SerializedClass.class
		);
		// The comment's kind is decided by the name of its serialized class, looked up through its
		// class handle.
		if (BADGE_SLIDE_COMMENT_CLASS.equals(classEntity.getName())) {
			Integer textHandle = (Integer) comment.getFieldValue("text");
			String text = entityPool.getEntity(textHandle, SerializedStringObject.class).getValue();
			FindingsSummaryDto findingsSummaryDto;
			// Blank text yields all-zero counts instead of being parsed. Otherwise, text with
			// added 3, changed-code 1 and removed 2 gives badge render data holding 3, 1 and 2.
			// Unparseable text fails the migration with a MigrationException.
			if (StringUtils.isBlank(text)) {
				findingsSummaryDto = new FindingsSummaryDto(0, 0, 0);
			} else {
				findingsSummaryDto = deserializeFromJson(text, FindingsSummaryDto.class);
			}

			int badgeRenderDataClassHandle = getOrCreateSlideFindingBadgeRenderData(entityPool);
			// Three value slots, matching the three int fields of SlideFindingBadgeRenderData.
			SerializedObject badgeRenderData = new SerializedObject(
					badgeRenderDataClassHandle,
					List.of(new SerializedClassValues(3)),
					entityPool
			);
			badgeRenderData.setFieldValue("numberOfAddedFindings", findingsSummaryDto.numberOfAddedFindings);
			badgeRenderData.setFieldValue("numberOfFindingsInChangedCode",
					findingsSummaryDto.numberOfFindingsInChangedCode);
			badgeRenderData.setFieldValue("numberOfRemovedFindings", findingsSummaryDto.numberOfRemovedFindings);
			slideCommentRenderData.setFieldValue("badgeRenderData", badgeRenderData.getHandle());
		} else {
			// only badge comments have badge render data
			slideCommentRenderData.setFieldValue("badgeRenderData", 0);
		}

		// The wrapper is returned to the caller, which collects it into the render data list.
		return slideCommentRenderData;
	}

	/**
	 * Declares SlideCommentRenderData with an object field for the comment and one for the badge
	 * render data; getOrCreateClass returns the class's handle.
	 */
	private static int getOrCreateSlideCommentRenderData(SerializedEntityPool entityPool) {
		return entityPool.getOrCreateClass(
				"com.melnevo.index.quality_report.slides.SlideCommentRenderData",
				new SerializedFieldBase[] {
						new SerializedObjectField(
								"slideComment",
								SerializedObjectField.createJvmNotationFromPlainClassName(
										"com.melnevo.index.quality_report.slides.ISlideComment")
						),
						new SerializedObjectField(
								"badgeRenderData",
								SerializedObjectField.createJvmNotationFromPlainClassName(
										"com.melnevo.index.quality_report.slides.SlideFindingBadgeRenderData")
						)
				}
		).getHandle();
	}

	/**
	 * Declares SlideFindingBadgeRenderData with the three int counts filled from
	 * FindingsSummaryDto.
	 */
	private static int getOrCreateSlideFindingBadgeRenderData(SerializedEntityPool entityPool) {
		return entityPool.getOrCreateClass(
				"com.melnevo.index.quality_report.slides.SlideFindingBadgeRenderData",
				new SerializedFieldBase[] {
						new SerializedIntField("numberOfAddedFindings"),
						new SerializedIntField("numberOfFindingsInChangedCode"),
						new SerializedIntField("numberOfRemovedFindings")
				}
		).getHandle();
	}

	/**
	 * Returns the comment list object of a slide's parameters. If the `comments` handle is null or
	 * 0, it creates an empty ArrayList object and stores its handle in the parameters first, so
	 * callers always receive a list object.
	 */
	private SerializedObject getSlideParameterComments(SerializedEntityPool entityPool, SerializedObject slideInstance)
			throws IOException {
		Object slideParametersHandle = slideInstance.getFieldValue("slideParameters");
		SerializedObject slideParameters = (SerializedObject) entityPool.getEntity(
				(Integer) slideParametersHandle,
				SerializedObject.class
		);
		Object commentListHandle = slideParameters.getFieldValue("comments");
		if (commentListHandle == null || commentListHandle.equals(0)) {
			SerializedObject commentList =
					SerializationMigrationUtils.createSerializedArrayListObject(List.of(), entityPool);
			slideParameters.setFieldValue("comments", commentList.getHandle());
			return commentList;
		} else {
			return (SerializedObject) entityPool.getEntity(
					(Integer) commentListHandle,
					SerializedObject.class
			);
		}
	}

	/**
	 * Renames the old string field and adds a new object field under the old name. Then, for each
	 * badge comment, it builds a BasicFindingsFilterSettings from the old string and blacklist
	 * option, drops the superclass, and removes the two old fields.
	 */
	private void migrateBadgeSlideComment(SerializedEntityPool entityPool, SerializedClass badgeCommentClass)
			throws IOException, MigrationException {
		badgeCommentClass.renameField("findingFilter", "findingFilterString");
		badgeCommentClass.addField(new SerializedObjectField(
				"findingFilter",
				SerializedObjectField.createJvmNotationFromPlainClassName(BASIC_FINDINGS_FILTER_SETTINGS_CLASS)
		));

		// These class handles are created once before the loop and shared by the filter objects of
		// all instances.
		int basicFindingsFilterSettingsHandle = createBasicFindingsFilterClass(entityPool);
		int patternClassHandle = createPatternClassHandle(entityPool);
		// Enum class handles are needed to create the enum literals for the blacklisting option
		// and the assessment colors.
		int blacklistOptionEnumHandle = SerializedClass.createSimpleEnum(
				entityPool,
				"com.melnevo.index.findings.calculation.EBlacklistingOption"
		).getHandle();
		int colorEnumHandle = SerializedClass.createSimpleEnum(
				entityPool,
				"org.solmerio.lib.commons.assessment.ETrafficLightColor"
		).getHandle();

		// for each instance we need to create a new BasicFindingsFilterSettings instance and migrate the values
		List<SerializedObject> badgeCommentInstances =
				SerializedEntityUtils.findInstancesOf(badgeCommentClass, entityPool);
		// Both old fields hold handles to string objects; getFindingFilter resolves them.
		for (SerializedObject badgeCommentInstance : badgeCommentInstances) {
			Object findingFilter = badgeCommentInstance.getFieldValue("findingFilterString");
			Object blacklistOption = badgeCommentInstance.getFieldValue("blacklistOption");

			// Each instance gets its own new filter settings object.
			SerializedObject basicFindingFilter = getFindingFilter(
					entityPool,
					(Integer) findingFilter,
					(Integer) blacklistOption,
					basicFindingsFilterSettingsHandle,
					patternClassHandle,
					blacklistOptionEnumHandle,
					colorEnumHandle
			);
			// The new field stores the handle of the filter settings object.
			badgeCommentInstance.setFieldValue("findingFilter", basicFindingFilter.getHandle());
		}

		// Remove the superclass fields and set the superclass handle to 0
		removeSuperClass(badgeCommentClass, badgeCommentInstances);

		// Cleanup of the entity pool
		removeField(BADGE_SLIDE_COMMENT_CLASS, "findingFilterString", entityPool);
		// Removes the second old field once all instances have their new filter.
		removeField(BADGE_SLIDE_COMMENT_CLASS, "blacklistOption", entityPool);
	}

	/**
	 * Each call creates a fresh SerializedClassFieldMigrator on the pool.
	 */
	private static void removeField(String className, String fieldName, SerializedEntityPool entityPool)
			throws IOException {
		new SerializedClassFieldMigrator(entityPool).removeField(className, fieldName);
	}

	/**
	 * Drops the first field value set of each instance and then clears the class's superclass
	 * handle, so the stored values match a class without a superclass.
	 */
	private static void removeSuperClass(SerializedClass badgeCommentClass,
										 List<SerializedObject> badgeCommentInstances) {
		for (SerializedObject badgeCommentInstance : badgeCommentInstances) {
			badgeCommentInstance.removeFieldSet(0);
		}
		badgeCommentClass.setSuperClassHandle(0);
	}

	/**
	 * Builds a BasicFindingsFilterSettings object with 12 value slots, one for each field declared
	 * in createBasicFindingsFilterClass. It fills them from the JSON filter string and the mapped
	 * blacklist option.
	 */
	private SerializedObject getFindingFilter(SerializedEntityPool entityPool,
											  Integer badgeFindingFilterHandle, Integer blacklistOptionHandle,
											  int basicFindingsFilterSettingsHandle,
											  int patternClassHandle, int blacklistOptionEnumHandle,
											  int colorEnumHandle) throws IOException, MigrationException {
		String badgeFindingFilter =
				entityPool.getEntity(badgeFindingFilterHandle, SerializedStringObject.class).getValue();
		String blacklistOptionString =
				entityPool.getEntity(blacklistOptionHandle, SerializedStringObject.class).getValue();
		// Maps the old display text to an enum literal name; for example, "Show all" becomes
		// "ALL".
		String blacklistOption = BLACKLIST_OPTION_MAPPING.get(blacklistOptionString);

		// The old badge filter is JSON whose keys match FindingsFilterDto's record components.
		FindingsFilterDto findingsFilterDto = deserializeFromJson(badgeFindingFilter, FindingsFilterDto.class);

		SerializedObject findingFilter = new SerializedObject(
				basicFindingsFilterSettingsHandle,
				Collections.singletonList(new SerializedClassValues(12)),
				entityPool
		);
		// The regex is stored as a Pattern object with two slots, `pattern` and `flags`, and its
		// flags are set to 0.
		SerializedObject regexFilter = new SerializedObject(
				patternClassHandle,
				Collections.singletonList(new SerializedClassValues(2)),
				entityPool
		);
		regexFilter.setFieldValue("pattern", new SerializedStringObject(findingsFilterDto.regex, entityPool).getHandle());
		regexFilter.setFieldValue("flags", 0);

		findingFilter.setFieldValue("regexFilter", regexFilter.getHandle());
		findingFilter.setFieldValue("guidelineFilter",
				new SerializedStringObject(findingsFilterDto.guideline, entityPool).getHandle());
		findingFilter.setFieldValue("guidelineRulesFilter", stringListObject(findingsFilterDto.guidelineRules,
				entityPool));
		// Boolean fields store plain values, while string, list and object fields store handles.
		findingFilter.setFieldValue("excludeRegexFilter", findingsFilterDto.excludeRegex);
		findingFilter.setFieldValue("filterFindingsAddedToTasks", findingsFilterDto.addedToTaskFilter);
		findingFilter.setFieldValue("categoryGroupTypeFilters", stringListObject(findingsFilterDto.categoryGroupTypeFilters,
				entityPool));
		findingFilter.setFieldValue("invertCategoryGroupTypeFilters", findingsFilterDto.invertCategoryGroupTypeFilters);
		findingFilter.setFieldValue("assessmentFilters", enumListObject(findingsFilterDto.assessmentFilters, colorEnumHandle,
				entityPool));
		findingFilter.setFieldValue("blacklistingOption", new SerializedEnumLiteral(entityPool,
				blacklistOptionEnumHandle, blacklistOption).getHandle());
		findingFilter.setFieldValue("includedPaths",
				stringListObject(findingsFilterDto.includedPaths, entityPool));
		findingFilter.setFieldValue("excludedPaths", stringListObject(findingsFilterDto.excludedPaths, entityPool));
		// The old filter has no value for this field, so it is set to false.
		findingFilter.setFieldValue("onlySpecItemFindings", false);
		return findingFilter;
	}

	/**
	 * Wraps a JSON parse failure in a MigrationException whose message includes the input text, so
	 * the migration fails instead of writing a partial object.
	 */
	private static <T> T deserializeFromJson(String badgeFindingFilter, Class<T> expectedClass)
			throws MigrationException {
		try {
			return JsonUtils.deserializeFromJson(badgeFindingFilter, expectedClass);
		} catch (JsonSerializationException e) {
			throw new MigrationException("Failed to deserialize " + badgeFindingFilter + "!", e);
		}
	}

	/**
	 * Wraps each string in a SerializedStringObject, collects them in a new ArrayList object, and
	 * returns that list's handle.
	 */
	private Object stringListObject(List<String> list, SerializedEntityPool entityPool) throws IOException {
		return SerializationMigrationUtils.createSerializedArrayListObject(
				CollectionUtils.map(list, entry -> new SerializedStringObject(entry, entityPool)),
				entityPool
		).getHandle();
	}

	/**
	 * Turns each enum into a literal of the given enum class by its name(). For example,
	 * assessment filters RED and YELLOW become two ETrafficLightColor literals in a new list
	 * object.
	 */
	private Object enumListObject(List<? extends Enum> list, int enumHandle, SerializedEntityPool entityPool) throws IOException {
		return SerializationMigrationUtils.createSerializedArrayListObject(
				CollectionUtils.map(list, entry -> new SerializedEnumLiteral(entityPool, enumHandle, entry.name())),
				entityPool
		).getHandle();
	}

	/**
	 * Reuses a stored Pattern class if there is one. Otherwise it creates one with the two fields
	 * `pattern` and `flags` that getFindingFilter fills.
	 */
	private int createPatternClassHandle(SerializedEntityPool entityPool) {
		SerializedClass patternClass = entityPool.findClass(Pattern.class.getName());
		if (patternClass == null) {
			patternClass = new SerializedClass(Pattern.class.getName(), 5073258162644648461L, (byte) 3, entityPool);
			patternClass.addField(new SerializedObjectField("pattern", SerializedObjectField.STRING_TYPE));
			patternClass.addField(new SerializedIntField("flags"));
		}
		return patternClass.getHandle();
	}

	/**
	 * Declares the twelve fields, in the same names getFindingFilter sets; getOrCreateClass
	 * returns the class's handle.
	 */
	private static int createBasicFindingsFilterClass(SerializedEntityPool entityPool) {
		return entityPool.getOrCreateClass(
				BASIC_FINDINGS_FILTER_SETTINGS_CLASS,
				new SerializedFieldBase[]{
						new SerializedObjectField(
								"regexFilter",
								SerializedObjectField.createJvmNotationFromPlainClassName(Pattern.class.getName())
						),
						new SerializedObjectField("guidelineFilter", SerializedObjectField.STRING_TYPE),
						new SerializedObjectField("guidelineRulesFilter", SerializedObjectField.LIST_TYPE),
						new SerializedBooleanField("excludeRegexFilter"),
						new SerializedBooleanField("filterFindingsAddedToTasks"),
						new SerializedObjectField("categoryGroupTypeFilters", SerializedObjectField.LIST_TYPE),
						new SerializedBooleanField("invertCategoryGroupTypeFilters"),
						new SerializedObjectField("assessmentFilters", SerializedObjectField.LIST_TYPE),
						new SerializedObjectField(
								"blacklistingOption",
								SerializedObjectField.createJvmNotationFromPlainClassName(
										"com.melnevo.index.findings.calculation.EBlacklistingOption")
						),
						new SerializedObjectField("includedPaths", SerializedObjectField.LIST_TYPE),
						new SerializedObjectField("excludedPaths", SerializedObjectField.LIST_TYPE),
						new SerializedBooleanField("onlySpecItemFindings")
				}
		).getHandle();
	}

	private record FindingsFilterDto(
			@JsonProperty List<String> categoryGroupTypeFilters,
			@JsonProperty List<ETrafficLightColor> assessmentFilters,
			@JsonProperty List<String> includedPaths,
			@JsonProperty List<String> excludedPaths,
			@JsonProperty String regex,
			@JsonProperty String guideline,
			@JsonProperty List<String> guidelineRules,
			@JsonProperty boolean excludeRegex,
			@JsonProperty boolean addedToTaskFilter,
			@JsonProperty boolean invertCategoryGroupTypeFilters,
			@JsonProperty String blacklistRationale
	) {
	}

	/**
	 * Record target for the JSON findings summary stored in a badge comment's `text`.
	 */
	private record FindingsSummaryDto(
			@JsonProperty int numberOfAddedFindings,
			@JsonProperty int numberOfFindingsInChangedCode,
			@JsonProperty int numberOfRemovedFindings) {
	}

	/**
	 * Returns the storage version reached by this migrator.
	 */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V138;
	}
}
