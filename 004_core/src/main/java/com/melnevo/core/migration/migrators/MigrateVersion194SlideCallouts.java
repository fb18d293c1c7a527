/*
 * Converts the callouts of report slides, stored as Fabric.js canvas JSON, into typed SlideCallout
 * objects for storage version v194. migrate first looks up or creates the Rectangle, Point and
 * SlideCallout classes in the pool and then visits each instance of every listed slide class. For
 * each slide, migrateCallouts follows the callouts handle to its jsonData string and parses it
 * with Jackson into DTO records. The parsed objects are grouped by groupId, and each group becomes
 * one callout built from three new serialized objects. The slide's callouts field is always
 * replaced by a new ArrayList, which is empty whenever a link in the chain is missing. JSON that
 * cannot be parsed aborts with MigrationException.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedIntField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Replaces the JSON-based {@code jsonData} of the {@code callouts} field of report slides with
 * a strongly-typed {@code callouts} field of type {@code ArrayList<SlideCallout>}.
 * <p>
 * The JSON data contains Fabric.js canvas data with three objects per group:
 * <ul>
 *   <li>{@code textRect}: the border rectangle containing the text</li>
 *   <li>{@code textbox}: the text content</li>
 *   <li>{@code anchorRect}: a rectangle at the tip position</li>
 * </ul>
 * This is converted to a {@code SlideCallout} with {@code box} (Rectangle), {@code tailTip} (Point), and {@code text} (String).
 */
@ThreadSafe
public class MigrateVersion194SlideCallouts extends ReportSlideMigratorBase {

	private static final String SLIDE_CALLOUT_CLASS = "com.melnevo.index.quality_report.SlideCallout";
	/**
	 * Nested class names use '$' as separator, so these resolve to SlideCallout.Rectangle and
	 * SlideCallout.Point.
	 */
	private static final String RECTANGLE_CLASS = SLIDE_CALLOUT_CLASS + "$Rectangle";
	private static final String POINT_CLASS = SLIDE_CALLOUT_CLASS + "$Point";

	/**
	 * Only instances of these slide classes are migrated; slides of any other class keep their old
	 * callouts value.
	 */
	private static final List<String> SLIDE_CLASSES = List.of("com.melnevo.index.quality_report.slides.TitleSlide",
			"com.melnevo.index.quality_report.slides.TasksSlide",
			"com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide",
			"com.melnevo.index.quality_report.slides.FindingDetailSlide",
			"com.melnevo.index.quality_report.slides.ImageSlide",
			"com.melnevo.index.quality_report.slides.TestGapTreemapSlide",
			"com.melnevo.index.quality_report.slides.SectionTitleSlide",
			"com.melnevo.index.quality_report.slides.MarkdownSlide",
			"com.melnevo.index.quality_report.slides.TaskDetailSlide",
			"com.melnevo.index.quality_report.slides.MetricBarChartSlide",
			"com.melnevo.index.quality_report.slides.MetricTrendChartSlide",
			"com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide",
			"com.melnevo.index.quality_report.slides.MetricTreemapSlide");

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V194;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// Class handles are resolved once, before any slide is visited, so every new callout in
		// this pool shares the same three class definitions.
		int rectangleClassHandle = getOrCreateRectangleClass(entityPool);
		int pointClassHandle = getOrCreatePointClass(entityPool);
		int slideCalloutClassHandle = getOrCreateSlideCalloutClass(entityPool);

		for (String slideClassName : SLIDE_CLASSES) {
			SerializedClass slideClass = entityPool.findClass(slideClassName);
			// A slide class absent from this pool simply has no instances to migrate.
			if (slideClass == null) {
				continue;
			}

			for (SerializedObject slide : SerializedEntityUtils.findInstancesOf(slideClass, entityPool)) {
				migrateCallouts(entityPool, slide, slideCalloutClassHandle, rectangleClassHandle, pointClassHandle);
			}
		}

	}

	/**
	 * Replaces the JSON data in {@code callouts} with typed {@code ArrayList<SlideCallout>} field.
	 */
	private static void migrateCallouts(SerializedEntityPool entityPool, SerializedObject slide,
			int slideCalloutClassHandle, int rectangleClassHandle, int pointClassHandle)
			throws IOException, MigrationException {
		// A null value or handle 0 is treated as "no callouts object", and the slide still gets an
		// empty list.
		Object calloutsHandle = slide.getFieldValue("callouts");
		if (calloutsHandle == null || calloutsHandle.equals(0)) {
			setEmptyCallouts(entityPool, slide);
			return;
		}

		// Each later lookup also falls back to an empty list when it returns null, so a slide is
		// never left with its old JSON-based value.
		SerializedObject slideCallouts = entityPool.getEntity((int) calloutsHandle, SerializedObject.class);
		if (slideCallouts == null) {
			setEmptyCallouts(entityPool, slide);
			return;
		}

		Object jsonDataHandle = slideCallouts.getFieldValue("jsonData");
		if (jsonDataHandle == null || jsonDataHandle.equals(0)) {
			setEmptyCallouts(entityPool, slide);
			return;
		}

		SerializedStringObject jsonDataString = entityPool.getEntity((int) jsonDataHandle, SerializedStringObject.class);
		if (jsonDataString == null) {
			setEmptyCallouts(entityPool, slide);
			return;
		}

		// The whole JSON string is passed on; if it cannot be parsed, the MigrationException stops
		// the migration of this value.
		String jsonData = jsonDataString.getValue();
		List<SerializedObjectBase> calloutObjects = parseJsonToCallouts(jsonData, entityPool, slideCalloutClassHandle,
				rectangleClassHandle, pointClassHandle);

		// Overwrites the field with the handle of a new ArrayList object; the old callouts object
		// is no longer referenced from this field.
		slide.setFieldValue("callouts",
				SerializationMigrationUtils.createSerializedArrayListObject(calloutObjects, entityPool).getHandle());
	}

	private static void setEmptyCallouts(SerializedEntityPool entityPool, SerializedObject slide) throws IOException {
		slide.setFieldValue("callouts",
				SerializationMigrationUtils.createSerializedArrayListObject(List.of(), entityPool).getHandle());
	}

	/**
	 * Parses Fabric.js JSON data and converts it to a list of SlideCallout objects.
	 */
	private static List<SerializedObjectBase> parseJsonToCallouts(@Language("JSON")String jsonData, SerializedEntityPool entityPool,
																  int slideCalloutClassHandle, int rectangleClassHandle,
																  int pointClassHandle) throws MigrationException, IOException {
		FabricCanvasDto canvas;
		try {
			// Properties not declared on the DTO records are ignored because of their
			// JsonIgnoreProperties annotations.
			canvas = JsonUtils.deserializeFromJson(jsonData, FabricCanvasDto.class);
		} catch (JsonSerializationException e) {
			// The full JSON text is included in the message to show which input failed.
			throw new MigrationException("Failed to parse callouts JSON: " + jsonData, e);
		}

		List<SerializedObjectBase> result = new ArrayList<>();
		// A canvas without objects, or with an empty list, yields an empty callout list rather
		// than null.
		if (canvas.objects == null || canvas.objects.isEmpty()) {
			return result;
		}

		// Group objects by groupId
		Map<String, List<FabricObjectDto>> groupedObjects = new HashMap<>();
		// Objects without a groupId belong to no callout and are dropped.
		for (FabricObjectDto obj : canvas.objects) {
			if (obj.groupId != null) {
				groupedObjects.computeIfAbsent(obj.groupId, k -> new ArrayList<>()).add(obj);
			}
		}

		// Convert each group to a SlideCallout
		for (List<FabricObjectDto> group : groupedObjects.values()) {
			SerializedObject callout = convertGroupToCallout(group, entityPool, slideCalloutClassHandle,
					rectangleClassHandle, pointClassHandle);
			// Groups lacking a textRect or an anchorRect produce null and are skipped.
			if (callout != null) {
				result.add(callout);
			}
		}

		return result;
	}

	/**
	 * Returns the first object whose name matches exactly, or null when none does; objects with a
	 * null name never match.
	 */
	private static FabricObjectDto findByName(List<FabricObjectDto> objects, String name) {
		for (FabricObjectDto obj : objects) {
			if (name.equals(obj.name)) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Converts a group of Fabric.js objects to a single SlideCallout.
	 */
	@Nullable
	private static SerializedObject convertGroupToCallout(List<FabricObjectDto> group, SerializedEntityPool entityPool,
			int slideCalloutClassHandle, int rectangleClassHandle, int pointClassHandle) throws IOException {
		// Find the three objects by name
		FabricObjectDto textRect = findByName(group, "textRect");
		FabricObjectDto textbox = findByName(group, "textbox");
		FabricObjectDto anchorRect = findByName(group, "anchorRect");

		// The textbox is optional, but both rectangles are required, since box and tail tip come
		// from them.
		if (textRect == null || anchorRect == null) {
			return null;
		}

		// Extract bounding box from textRect (the border rectangle)
		int x = (int) textRect.left;
		// The double values are cast to int, which truncates toward zero: 12.7 becomes 12 and -3.9
		// becomes -3.
		int y = (int) textRect.top;
		int width = (int) textRect.width;
		int height = (int) textRect.height;

		// Extract tip position from anchorRect
		int tailX = (int) anchorRect.left;
		int tailY = (int) anchorRect.top;

		// Extract text from textbox
		String text = textbox != null ? textbox.text : "";

		// Create the Rectangle object
		SerializedObject boxRect = new SerializedObject(rectangleClassHandle, List.of(new SerializedClassValues(4)),
				entityPool);
		// Field names must match those declared in getOrCreateRectangleClass; the value container
		// above is sized 4 for these four ints.
		boxRect.setFieldValue("x", x);
		boxRect.setFieldValue("y", y);
		boxRect.setFieldValue("width", width);
		boxRect.setFieldValue("height", height);

		// Create the Point object for tailTip
		SerializedObject tailPoint = new SerializedObject(pointClassHandle, List.of(new SerializedClassValues(2)),
				entityPool);
		// The Point's container is sized 2, matching the x and y fields declared in
		// getOrCreatePointClass.
		tailPoint.setFieldValue("x", tailX);
		tailPoint.setFieldValue("y", tailY);

		// Create the SlideCallout object
		SerializedObject callout = new SerializedObject(slideCalloutClassHandle,
				List.of(new SerializedClassValues(3)), entityPool);
		// Object fields hold entity handles, so the nested Rectangle, Point and string are created
		// first and referenced by handle.
		callout.setFieldValue("box", boxRect.getHandle());
		callout.setFieldValue("tailTip", tailPoint.getHandle());
		callout.setFieldValue("text", new SerializedStringObject(text, entityPool).getHandle());

		return callout;
	}

	/**
	 * Declares four int fields in the order x, y, width, height; convertGroupToCallout fills them
	 * by name.
	 */
	private static int getOrCreateRectangleClass(SerializedEntityPool entityPool) {
		return entityPool.getOrCreateClass(RECTANGLE_CLASS,
				new SerializedFieldBase[] { new SerializedIntField("x"), new SerializedIntField("y"),
						new SerializedIntField("width"), new SerializedIntField("height") })
				.getHandle();
	}

	private static int getOrCreatePointClass(SerializedEntityPool entityPool) {
		return entityPool
				.getOrCreateClass(POINT_CLASS,
						new SerializedFieldBase[] { new SerializedIntField("x"), new SerializedIntField("y") })
				.getHandle();
	}

	/**
	 * box and tailTip are typed with the JVM notation of the two nested classes, and text as a
	 * String object field.
	 */
	private static int getOrCreateSlideCalloutClass(SerializedEntityPool entityPool) {
		return entityPool.getOrCreateClass(SLIDE_CALLOUT_CLASS,
				new SerializedFieldBase[] {
						new SerializedObjectField("box",
								SerializedObjectField.createJvmNotationFromPlainClassName(RECTANGLE_CLASS)),
						new SerializedObjectField("tailTip",
								SerializedObjectField.createJvmNotationFromPlainClassName(POINT_CLASS)),
						new SerializedObjectField("text", SerializedObjectField.STRING_TYPE) })
				.getHandle();
	}

	/** DTO for a Fabric.js canvas object. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private record FabricCanvasDto(@JsonProperty List<FabricObjectDto> objects) {
	}

	/**
	 * DTO for a Fabric.js object. We only need properties that could be relevant in the JSON
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private record FabricObjectDto(@JsonProperty String name, @JsonProperty String groupId,
								   @JsonProperty double left, @JsonProperty double top, @JsonProperty double width,
								   @JsonProperty double height,
								   @JsonProperty String text) {
	}
}
