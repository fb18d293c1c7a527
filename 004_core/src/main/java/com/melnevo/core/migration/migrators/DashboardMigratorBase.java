package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class for migrations of the dashboard stores. These migrate the content of "descriptorJSON" serialized value
 * objects.
 */
@ThreadSafe
public abstract class DashboardMigratorBase extends SerializedValueMigratorBase {

	/** Random String for replacing the JSON variables. */
	private static final String RANDOM_SESSION_IDENTIFIER = RandomStringUtils.randomAlphabetic(100);

	/** Random String for replacing the <PATH> variable. */
	private static final String PATH_REPLACER = RANDOM_SESSION_IDENTIFIER + "PATH";

	/** Random String for replacing the <PROJECT> variable. */
	private static final String PROJECT_REPLACER = RANDOM_SESSION_IDENTIFIER + "PROJECT";

	/**
	 * The place holder used in dashboards for the source project id.
	 */
	public static final String PROJECT_ID_PLACEHOLDER = "<PROJECT>";

	/**
	 * The place holder used in dashboards for the source path within a project.
	 */
	public static final String PATH_PLACEHOLDER = "<PATH>";

	/**
	 * The placeholder used in the template project corresponding to PROJECT_PLACEHOLDER.
	 */
	public static final String PROJECT_NAME_PLACEHOLDER = "<PROJECT_NAME>";

	/** Constructor. */
	protected DashboardMigratorBase() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		return "dashboards";
	}

	/** {@inheritDoc} Also migrates the dashboard templates. */
	@Override
	public Set<String> getAdditionalStoreNames() {
		return Set.of("dashboard-templates");
	}

	/**
	 * Transforms descriptorJSON.
	 */
	public abstract String migrateDescriptorJSON(String descriptorJSON) throws MigrationException;

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException, MigrationException {
		for (SerializedObject entity : entityPool.getRootEntities(SerializedObject.class)) {
			// A handle of 0 means the field holds null.
			int fieldValueHandle = (Integer) entity.getFieldValue("descriptorJSON");
			if (fieldValueHandle != 0) {
				SerializedStringObject entityObject = entityPool.getEntity(fieldValueHandle, SerializedStringObject.class);
				if (entityObject == null) {
					// Returning here stops processing of all later root entities, not only this
					// one.
					return;
				}
				entityObject.setValue(migrateDescriptorJSON(entityObject.getValue()));
			}
		}
	}

	/**
	 * Deserializes the provided XML and transforms the embedded descriptor JSON using the provided migrator function.
	 * Returns the migrated descriptor as XML.
	 */
	static public String migrateJsonInDescriptorXml(String xml, Function<JsonNode, JsonNode> migrator) throws MigrationException {
		return migrateDescriptorJSONContent(xml, new SafeJsonDescriptorMigrator(migrator));
	}

	/**
	 * Applies the provided per-widget migrator to all `descriptor.widgets` that are present in the root node, then
	 * returns the result from serializing the modified tree.
	 */
	public static String migrateJsonWidgetsInDescriptor(String json, Function<ObjectNode, ObjectNode> widgetMigrator)
			throws MigrationException {
		return new SafeJsonWidgetMigrator(widgetMigrator).migrate(json);
	}

	/**
	 * Migrates descriptor JSON as stored in the database. The descriptor JSON may contain `<PATH>` or `<PROJECT>`
	 * placeholders, which are replaced before parsing and restored after serializing.
	 */
	@FunctionalInterface
	protected interface JsonDescriptorMigrator {
		String migrate(String descriptorJSON) throws MigrationException;
	}

	/** Provides migrations for each of the widgets on a dashboard. */
	public static final class SafeJsonWidgetMigrator implements JsonDescriptorMigrator {

		private final Function<ObjectNode, ObjectNode> widgetMigrator;

		public SafeJsonWidgetMigrator(Function<ObjectNode, ObjectNode> widgetMigrator) {
			this.widgetMigrator = widgetMigrator;
		}

		@Override
		public String migrate(String descriptorJSON) throws MigrationException {
			return new SafeJsonDescriptorMigrator(this::migrateDescriptor).migrate(descriptorJSON);
		}

		private JsonNode migrateDescriptor(JsonNode json) {
			JsonNode descriptor = json.get("descriptor");

			// Fall back to top-level "widgets" if there is no "descriptor"
			if (descriptor == null) {
				descriptor = json;
			}

			// A widgets field that is not an array throws ClassCastException.
			ArrayNode widgets = (ArrayNode) descriptor.get("widgets");
			if (widgets == null) {
				return json;
			}

			List<JsonNode> migratedWidgets = new ArrayList<>();
			for (JsonNode widgetElement : widgets) {
				// Null entries are dropped from the migrated widgets list.
				if (widgetElement.isNull()) {
					continue;
				}
				migratedWidgets.add(widgetMigrator.apply((ObjectNode) widgetElement));
			}
			// The array is refilled in place, so the widgets stay in the tree returned below.
			widgets.removeAll();
			widgets.addAll(migratedWidgets);

			return json;
		}

	}

	/** Provides a {@link JsonDescriptorMigrator} based on a root-level migrator. */
	public static final class SafeJsonDescriptorMigrator implements JsonDescriptorMigrator {

		private final Function<JsonNode, JsonNode> migrator;

		public SafeJsonDescriptorMigrator(Function<JsonNode, JsonNode> migrator) {
			this.migrator = migrator;
		}

		@Override
		public String migrate(String descriptorJSON) throws MigrationException {
			try {
				JsonNode descriptor = parseAsSafeJson(descriptorJSON);
				return serializeSafeJsonToString(migrator.apply(descriptor));
			} catch (SolmeRioException e) {
				throw new MigrationException("Error during JSON migration.", e);
			}
		}
	}

	/** Parses this string by replacing supported JSON replacement strings by other safe signs. */
	private static JsonNode parseAsSafeJson(String json) throws JsonSerializationException {

		// The placeholders are swapped for unique random tokens before parsing and restored after
		// serializing; PATH_REPLACER begins with RANDOM_SESSION_IDENTIFIER, so restoring the
		// project token cannot match it.
		String safeValidJson = json.replaceAll(PROJECT_ID_PLACEHOLDER, PROJECT_REPLACER)
				.replaceAll(PATH_PLACEHOLDER, PATH_REPLACER);
		return JsonUtils.deserializeFromJson(safeValidJson);
	}

	private static String serializeSafeJsonToString(JsonNode jsonNode) throws JsonSerializationException {
		String migratedJson = JsonUtils.serializeToJSONPrettyPrinted(jsonNode);
		return migratedJson
				.replaceAll(PROJECT_REPLACER, PROJECT_ID_PLACEHOLDER)
				.replaceAll(PATH_REPLACER, PATH_PLACEHOLDER);
	}

	/** Renames json attribute in widgetElement from old name to new name. */
	protected static void renameAttribute(ObjectNode widgetElement, String oldAttribute, String newAttribute) {
		if (widgetElement.has(oldAttribute)) {
			// set replaces any existing value under the new name.
			widgetElement.set(newAttribute, widgetElement.get(oldAttribute));
			widgetElement.remove(oldAttribute);
		}
	}

	/**
	 * Migrates the given XML content of a dashboard widget. This accesses the dashboard widget XML in the
	 * "descriptorJSON" element.
	 */
	private static String migrateDescriptorJSONContent(String xml, JsonDescriptorMigrator migrator) throws MigrationException {
		// Remove all line breaks and collapse repeated whitespace so the regex can match the element.
		String changedXml = compactXmlContent(xml);

		// The greedy group runs to the last CDATA end, so the whole descriptor is captured even
		// when it contains "]]>".
		String findDescriptorJsonRegex = "<descriptorJSON><!\\[CDATA\\[(.*)\\]\\]></descriptorJSON>";

		Matcher matcher = Pattern.compile(findDescriptorJsonRegex).matcher(changedXml);
		if (!matcher.find()) {
			// We have an artifact without descriptorJSON element, nothing to migrate
			return xml;
		}

		String descriptorJsonContent = matcher.group(1);
		String migratedJsonContent = migrator.migrate(descriptorJsonContent);
		// The XML is returned compacted, even the parts outside the descriptor.
		return changedXml.replace(descriptorJsonContent, migratedJsonContent);
	}

	private static String compactXmlContent(String xml) {
		// Collapsing whitespace also changes runs of spaces inside the JSON strings.
		return StringUtils.replaceLineBreaks(xml, "").replaceAll("\\s{2,}", " ");
	}

	@Override
	public abstract EStorageSystemVersion getVersion();
}
