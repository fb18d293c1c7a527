package com.melnevo.core.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Container which contains the version of a payload. This allows for easy migration of the payload. See
 * {@link IJsonFileVersion} for supported payload types and migration methods.
 * <p>
 * This class also supports lexically migrating (i.e., editing the file content with no knowledge of the schema)
 * payloads if required.
 * <p>
 * Note that this class is not thread safe!
 */
public class MelnevoVersionContainer<VERSION extends Enum<VERSION> & IJsonFileVersion<?>> {

	private static final String VERSION_FIELD = "_version";
	private static final String TYPE_FIELD = "_type";
	/** Pattern to find version info in XML. */
	private static final Pattern XML_VERSION_PARSE_PATTERN = Pattern.compile("<version.*?>(.*?)</version>");
	/** Pattern to find type info in XML. */
	private static final Pattern XML_TYPE_PARSE_PATTERN = Pattern
			.compile("<payload class=\"(?:[a-zA-Z0-9_]+[.])*([a-zA-Z0-9_]+)\">");
	/** Pattern to find version info in JSON. */
	private static final Pattern JSON_VERSION_PARSE_PATTERN = Pattern.compile("\"" + VERSION_FIELD + "\" *: *\"(.*?)\"");
	/** Pattern to find type info in JSON. */
	private static final Pattern JSON_TYPE_PARSE_PATTERN = Pattern.compile("\"" + TYPE_FIELD + "\" *: *\"(.*?)\"");

	/** The version of the payload. */
	private final VERSION version;

	/** Payload of the container (i.e., the expected content in its target version). */
	private final @Nullable Object payload;

	private MelnevoVersionContainer(Object payload, VERSION version) {
		this.version = version;
		this.payload = payload;
	}

	/**
	 * Serializes the payload (without changing any of its state) and inserts the version information into the resulting
	 * JSON.
	 *
	 * @param payload the object to serialize, cannot be {@code null}.
	 * @param version version of the object to serialize, cannot be {@code null}.
	 * @return The JSON string.
	 */
	public static <T, VERSION extends Enum<VERSION> & IJsonFileVersion<T>> String toJson(T payload, VERSION version)
			throws JsonSerializationException {
		String metaData = JsonUtils.serializeToJSONCanonical(new ContainerMetaData(version.name(), payload.getClass()
				.getSimpleName()));
		// Drops the closing brace and the line break before it, so the payload fields can be
		// spliced in after a comma.
		String metaDataWithoutRbraceAndLineBreak = metaData.substring(0, metaData.length() - 2);
		// Handles a CRLF line ending, where one extra character has to go.
		if (metaDataWithoutRbraceAndLineBreak.endsWith("\r")) {
			metaDataWithoutRbraceAndLineBreak = metaDataWithoutRbraceAndLineBreak.substring(0,
					metaDataWithoutRbraceAndLineBreak.length() - 1);
		}
		// substring(1) drops the payload's opening brace, so metadata and payload fields form a
		// single object starting with _version.
		return metaDataWithoutRbraceAndLineBreak + "," + JsonUtils.serializeToJSONCanonical(payload).substring(1);
	}

	/**
	 * Extracts the version information from the JSON/XML. May return an empty {@link Optional} if there is no (valid)
	 * version information in the input.
	 */
	@VisibleForTesting
	static <VERSION extends Enum<VERSION> & IJsonFileVersion<?>> Optional<VERSION> extractVersion(String xmlOrJson,
																								  Class<VERSION> versionEnum) {
		Pattern pattern = XML_VERSION_PARSE_PATTERN;
		// Only a leading '{' marks the input as JSON; leading whitespace before it makes the XML
		// pattern be used instead.
		if (xmlOrJson.startsWith("{")) {
			pattern = JSON_VERSION_PARSE_PATTERN;
		}
		Matcher matcher = pattern.matcher(xmlOrJson);
		if (!matcher.find()) {
			return Optional.empty();
		}
		// An unknown version name gives an empty Optional rather than an exception.
		return Optional.ofNullable(EnumUtils.valueOf(versionEnum, matcher.group(1)));
	}

	/**
	 * Extracts the type information from the JSON/XML. If there is no type information in the input, this method
	 * returns an empty {@link Optional}.
	 */
	public static Optional<String> extractType(String xmlOrJson) {
		Pattern pattern = XML_TYPE_PARSE_PATTERN;
		if (xmlOrJson.startsWith("{")) {
			pattern = JSON_TYPE_PARSE_PATTERN;
		}
		Matcher matcher = pattern.matcher(xmlOrJson);
		if (!matcher.find()) {
			return Optional.empty();
		}
		// For XML this is the simple class name, because the package prefix is skipped by the
		// non-capturing group.
		return Optional.of(matcher.group(1));
	}

	/** Returns an error message for the case that a version is missing or unknown. */
	public static String createInvalidVersionErrorMessage(String payloadReadableName) {
		return "No version or unknown (too new or too old) version in " + payloadReadableName +
				" file. If this artifact was created with a Melnevo version before 8.1, please migrate first to" +
				" version 8.1 and then to the current version.";
	}

	/**
	 * Creates an Object from the given JSON data. This requires the data to come from
	 * {@link MelnevoVersionContainer#toJson(Object, IJsonFileVersion)}.
	 *
	 * <p><strong>Note: This method requires the payload type to be annotated with
	 * {@code @JsonIgnoreProperties(ignoreUnknown = true)} to remove warnings about ignoring fields from the payload
	 * interpretation (this includes the version information).
	 *
	 * @param expectedPayloadType the expected payload type.
	 * @param requiredVersion     the version of the payload to which it should be migrated.
	 * @param payloadReadableName a name of the payload to display in error messages (e.g. "dashboard").
	 * @return the deserialized payload, or null if the migration result is not valid anymore (not thrown as
	 * {@link MigrationException} to avoid breaking too much code when we cannot deal with a special case)
	 */
	public static <T, VERSION extends Enum<VERSION> & IJsonFileVersion<T>> T fromJson(byte[] jsonData, Class<T> expectedPayloadType, VERSION requiredVersion, String payloadReadableName)
			throws MigrationException {
		return fromJson(StringUtils.bytesToString(jsonData), expectedPayloadType, requiredVersion, payloadReadableName);
	}

	/**
	 * Creates an Object from the given JSON data. This requires the data to come from
	 * {@link MelnevoVersionContainer#toJson(Object, IJsonFileVersion)}.
	 *
	 * <p><strong>Note: This method requires the payload type to be annotated with
	 * {@code @JsonIgnoreProperties(ignoreUnknown = true)} to remove warnings about ignoring fields from the payload
	 * interpretation (this includes the version information).
	 *
	 * @param expectedPayloadType the expected payload type.
	 * @param requiredVersion     the version of the payload to which it should be migrated.
	 * @param payloadReadableName a name of the payload to display in error messages (e.g. "dashboard").
	 * @return the deserialized payload, or null if the migration result is not valid anymore (not thrown as
	 * {@link MigrationException} to avoid breaking too much code when we cannot deal with a special case)
	 */
	public static <T, VERSION extends Enum<VERSION> & IJsonFileVersion<T>> T fromJson(String json, Class<T> expectedPayloadType, VERSION requiredVersion, String payloadReadableName)
			throws MigrationException {
		// Copy needed because json is reassigned below and the lambda requires an effectively
		// final variable.
		String s = json;
		VERSION currentVersion = extractVersion(json, determineVersionEnum(requiredVersion))
				.orElseThrow(() -> new MigrationException(createInvalidVersionErrorMessage(payloadReadableName) + s));

		json = migrate(json, currentVersion, requiredVersion, payloadReadableName);
		if (json == null) {
			return null;
		}
		Optional<String> type = extractType(json);
		// A missing type is accepted; only a type that is present and different is rejected.
		if (type.isPresent() && !type.get().equals(expectedPayloadType.getSimpleName())) {
			throw new MigrationException("Type mismatch: JSON contained " + type.get() + " while we expect " +
					expectedPayloadType.getSimpleName());
		}
		try {
			return JsonUtils.deserializeFromJson(stripMetaDataFields(json), expectedPayloadType);
		} catch (SolmeRioException e) {
			throw new MigrationException(e);
		}
	}

	/** Removes the meta data fields {@link #VERSION_FIELD} and {@link #TYPE_FIELD} from the JSON string. */
	private static String stripMetaDataFields(String json) {
		// Each field is removed only when a comma follows it, which matches the layout written by
		// toJson, where both fields come before the payload.
		return json.replaceAll("\"(" + TYPE_FIELD + "|" + VERSION_FIELD + ")\" *: *\".*?\" *,", "");
	}

	/** Determines the class of the version enum. */
	private static <VERSION> Class<VERSION> determineVersionEnum(VERSION requiredVersion) {
		Class<?> enumClass = requiredVersion.getClass();
		if (!enumClass.isEnum()) {
			// Constants that have a body are anonymous subclasses, so the enum itself is their
			// enclosing class.
			if (enumClass.isAnonymousClass()) {
				enumClass = enumClass.getEnclosingClass();
			}
		}
		return (Class<VERSION>) enumClass;
	}

	/**
	 * Migrates the given input to the required version.
	 *
	 * @return the migrated XML string, or null if the migration result is not valid anymore (not thrown as
	 * {@link MigrationException} to avoid breaking too much code when we cannot deal with a special case)
	 */
	private static <VERSION extends Enum<VERSION> & IJsonFileVersion<?>> String migrate(String xmlOrJson,
																					   VERSION currentVersion,
																					   VERSION requiredVersion, String payloadReadableName)
			throws MigrationException {
		// Ordinals give the order of versions, so enum constants must be declared from oldest to
		// newest.
		if (currentVersion.ordinal() > requiredVersion.ordinal()) {
			throw new MigrationException(
					"Version of " + payloadReadableName + " is too new. Expected version " + requiredVersion +
							" instead of " + currentVersion + "!");
		}

		VERSION[] validVersions = determineVersionEnum(currentVersion).getEnumConstants();
		// Steps one version at a time, and each step's migrate belongs to the version it reaches.
		while (currentVersion.ordinal() < requiredVersion.ordinal()) {
			currentVersion = validVersions[currentVersion.ordinal() + 1];
			// The version tag is replaced before migrate runs; for JSON input the XML pattern does
			// not match and nothing changes.
			xmlOrJson = replaceVersionInXml(xmlOrJson, currentVersion);

			xmlOrJson = currentVersion.migrate(xmlOrJson);
			if (xmlOrJson == null) {
				return null;
			}
		}
		return xmlOrJson;
	}

	/** Replaces the version in the given xml with the given newVersion. */
	private static <VERSION extends Enum<VERSION> & IJsonFileVersion<?>> String replaceVersionInXml(String xml,
			VERSION version) {
		// Only the content of the first version element is replaced; its tag, with any attributes, stays as written.
		Matcher versionMatcher = XML_VERSION_PARSE_PATTERN.matcher(xml);
		if (!versionMatcher.find()) {
			return xml;
		}
		return xml.substring(0, versionMatcher.start(1)) + version.name() + xml.substring(versionMatcher.end(1));
	}

	/**
	 * Extracts the version information from the JSON. May return an empty {@link Optional} if there is no (valid)
	 * version information in the JSON.
	 */
	public static <VERSION extends Enum<VERSION> & IJsonFileVersion<?>> Optional<VERSION> extractVersion(byte[] jsonData,
																										 VERSION requiredVersion) {
		return extractVersion(StringUtils.bytesToString(jsonData), determineVersionEnum(requiredVersion));
	}

	/**
	 * Keeps _version before _type, matching the order stripMetaDataFields and the parse patterns
	 * rely on.
	 */
	@JsonPropertyOrder({VERSION_FIELD, TYPE_FIELD})
	private static class ContainerMetaData {

		@JsonProperty(VERSION_FIELD)
		private final String version;

		@JsonProperty(TYPE_FIELD)
		private final String type;

		public ContainerMetaData(String version, String type) {
			this.version = version;
			this.type = type;
		}

	}
}
