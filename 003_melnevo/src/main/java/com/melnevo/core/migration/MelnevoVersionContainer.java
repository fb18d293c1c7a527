package com.melnevo.core.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A container (= wrapper) that wraps a serialized object with a version, so we can provide migrations when loading the
 * object.
 */
public class MelnevoVersionContainer {

	private static final String VERSION_FIELD = "_version";

	private static final String TYPE_FIELD = "_type";

	/** The pattern to extract the version from the JSON content string. */
	private static final Pattern JSON_VERSION_PARSE_PATTERN =
			Pattern.compile("\"" + VERSION_FIELD + "\" *: *\"(.*?)\"");

	/** The pattern to extract the type from the JSON content string. */
	private static final Pattern JSON_TYPE_PARSE_PATTERN = Pattern.compile("\"" + TYPE_FIELD + "\" *: *\"(.*?)\"");

	/**
	 * Serialize the payload into JSON and return this including the given {@code version}.
	 *
	 * @param <T>       The payload type.
	 * @param <VERSION> The version type.
	 */
	public static <T, VERSION extends Enum<VERSION> & IJsonFileVersion<?>> String toJson(T payload, VERSION version)
			throws JsonSerializationException {
		String metaData = JsonUtils.serializeToJSONCanonical(
				new ContainerMetaData(version.name(), payload.getClass().getSimpleName()));

		// Let's hope the JSON metaData String always ends in ›\n}‹.
		String metaDataWithoutRbraceAndLineBreak = metaData.substring(0, metaData.length() - 2);
		// Rudimentary handling if metaData uses Windows style line-breaks.
		if (metaDataWithoutRbraceAndLineBreak.endsWith("\r")) {
			metaDataWithoutRbraceAndLineBreak =
					metaDataWithoutRbraceAndLineBreak.substring(0, metaDataWithoutRbraceAndLineBreak.length() - 1);
		}
		// Let's hope the JSON of the payload begins in ›{\n‹ or more generally: /{[\s]/
		return metaDataWithoutRbraceAndLineBreak + "," + JsonUtils.serializeToJSONCanonical(payload).substring(1);
	}

	/**
	 * Returns the version of the given {@code json} content, assuming it is of class V.
	 */
	public static <VERSION extends Enum<VERSION> & IJsonFileVersion<?>> Optional<VERSION> extractVersion(String json,
			Class<VERSION> versionEnum) {
		Matcher matcher = JSON_VERSION_PARSE_PATTERN.matcher(json);
		if (!matcher.find()) {
			return Optional.empty();
		}
		// A version name that is unknown to the enum yields an empty result, which fromJson treats
		// the same way as a missing version.
		return Optional.ofNullable(EnumUtils.valueOf(versionEnum, matcher.group(1)));
	}

	public static Optional<String> extractType(String json) {
		Matcher matcher = JSON_TYPE_PARSE_PATTERN.matcher(json);
		if (!matcher.find()) {
			return Optional.empty();
		}
		return Optional.of(matcher.group(1));
	}

	/**
	 * Returns the error message we put into {@link MigrationException} when the version we found in the {@code *.json}
	 * file does not match our current version constant or is not known (because too old).
	 *
	 * @param payloadReadableName Short explanation what the file we are talking about is about like "server groups".
	 */
	public static String createInvalidVersionErrorMessage(String payloadReadableName) {
		return "No version or unknown (too new or too old) version in " + payloadReadableName + " file. If this " +
				"artifact was created with a Melnevo version before 2024.7, please migrate first to version 2024.7 " +
				"and then to the current version.";
	}

	/**
	 * Deserializes the persisted JSON content {@code jsonData} and returns the contained payload.
	 *
	 * @param jsonData            Read from a persisted *.json file.
	 * @param context             Required context for the migrations. Will be passed directly into {@link
	 *                            IJsonFileMigrator#getMigrator(String, Object)} during migrations.
	 * @param expectedPayloadType If the type and its generic params are the same, you can use this variable to tell
	 *                            dynamically what the expected returned type is. This is required because the type of
	 *                            the payload is stored in the string and that includes just the simple class name.
	 * @param requiredVersion     The enum constant that makes up the assumed class and the version of it, e.g., what
	 *                            the class has in its constant "CURRENT_VERSION" or so..
	 * @param payloadReadableName Short explanation what the file we are talking about is about like "server groups".
	 * @param <C>                 The context class.
	 * @param <VERSION>           The version enum (most of the times this can be inferred from the
	 *                            {@code requiredVersion}.
	 * @return The deserialized payload. Is typically of type T but due to type erasure, this is not guaranteed. This
	 * method throws an exception if the deserialized object type does not match the simpleName in the JSON that
	 * was persisted.
	 * @throws MigrationException
	 */
	public static <T, C, VERSION extends Enum<VERSION> & IJsonFileVersion<C>> T fromJson(byte[] jsonData,
			C context,
			Class<T> expectedPayloadType,
			VERSION requiredVersion,
			String payloadReadableName) throws MigrationException {
		return fromJson(StringUtils.bytesToString(jsonData), context, expectedPayloadType, requiredVersion,
				payloadReadableName);
	}

	/**
	 * Deserializes the persisted JSON content {@code json} and returns the contained payload.
	 *
	 * @param json                String that was persisted to a {@code *.json} file. Must look like: {@code
	 *                            {"_version": "…", <PAYLOAD>}}.
	 * @param context             Required context for the migrations. Will be passed directly into {@link
	 *                            IJsonFileMigrator#getMigrator(String, Object)} during migrations.
	 * @param expectedPayloadType If the type and its generic params are the same, you can use this variable to tell
	 *                            dynamically what the expected returned type is. This is required because the type of
	 *                            the payload is stored in the string and that includes just the simple class name.
	 * @param requiredVersion     The enum constant that makes up the assumed class and the version of it, e.g., what
	 *                            the class has in its constant "CURRENT_VERSION" or so..
	 * @param payloadReadableName Short explanation what the file we are talking about is about like "server groups".
	 * @return The deserialized payload. Is typically of type T but due to type erasure, this is not guaranteed. This
	 * method throws an exception if the deserialized object type does not match the simpleName in the JSON that
	 * was persisted.
	 * @throws MigrationException
	 */
	public static <T, C, VERSION extends Enum<VERSION> & IJsonFileVersion<C>> T fromJson(String json, C context,
			Class<T> expectedPayloadType, VERSION requiredVersion, String payloadReadableName)
			throws MigrationException {
		// The version is read from the raw text before any parsing, so this works even when the
		// payload no longer matches the current class.
		VERSION currentVersion = extractVersion(json, determineVersionEnum(requiredVersion)).orElseThrow(
				() -> new MigrationException(createInvalidVersionErrorMessage(payloadReadableName) + json));
		String migrated = migrate(json, context, currentVersion, requiredVersion, payloadReadableName);
		// A migrator may return null, and in that case no payload is produced and null is passed
		// on to the caller.
		if (null == migrated) {
			return null;
		}
		Optional<String> type = extractType(migrated);
		// A missing _type is accepted. Only a type that is present and differs from the expected
		// simple name is rejected.
		if (type.isPresent() && !type.get().equals(expectedPayloadType.getSimpleName())) {
			throw new MigrationException("Type mismatch: JSON contained " + type.get() + " while we expect "
					+ expectedPayloadType.getSimpleName());
		}

		try {
			return JsonUtils.deserializeFromJson(stripMetaDataFields(migrated), expectedPayloadType);
		} catch (SolmeRioException e) {
			throw new MigrationException(e);
		}
	}

	private static String stripMetaDataFields(String json) {
		// Each metadata field is removed together with its trailing comma so the rest remains
		// valid JSON. A metadata field with no following comma, for example as the last field, is
		// left in place.
		return json.replaceAll("\"(" + TYPE_FIELD + "|" + VERSION_FIELD + ")\" *: *\".*?\" *,", "");
	}

	/** Determines the enum class of the given version constant, also for constants with their own class body. */
	@SuppressWarnings("unchecked")
	private static <VERSION> Class<VERSION> determineVersionEnum(VERSION requiredVersion) {
		Class<?> enumClass = requiredVersion.getClass();
		// A constant that has its own class body is an instance of an anonymous subclass, so the
		// enum class is its enclosing class.
		if (!enumClass.isEnum() && enumClass.isAnonymousClass()) {
			enumClass = enumClass.getEnclosingClass();
		}
		return (Class<VERSION>) enumClass;
	}

	/** Migrates the given {@code json} information to {@code requiredVersion}. */
	private static <C, VERSION extends Enum<VERSION> & IJsonFileVersion<C>> String migrate(String json,
			C context,
			VERSION currentVersion,
			VERSION requiredVersion,
			String payloadReadableName)
			throws MigrationException {
		// Ordinals define version order, so constants of the version enum must be declared from
		// oldest to newest and must never be reordered.
		if (currentVersion.ordinal() > requiredVersion.ordinal()) {
			throw new MigrationException(
					"Version of " + payloadReadableName + " is too new. " + "Expected version " + requiredVersion
							+ " instead of " + currentVersion + "!");
		}

		VERSION[] validVersions = determineVersionEnum(currentVersion).getEnumConstants();

		// Each step moves exactly one constant forward and runs the migrator registered for the
		// target version. For example, going from ordinal 2 to ordinal 5 applies the migrators of
		// constants 3, 4 and 5 in that order.
		while (currentVersion.ordinal() < requiredVersion.ordinal()) {
			currentVersion = validVersions[currentVersion.ordinal() + 1];
			IJsonMigrator migrator = currentVersion.getMigrator(json, context);
			json = migrator.migrate(json);
		}

		return json;
	}

	public static <VERSION extends Enum<VERSION> & IJsonFileVersion<?>> Optional<VERSION> extractVersion(byte[] jsonData,
			VERSION requiredVersion) {
		return extractVersion(StringUtils.bytesToString(jsonData), determineVersionEnum(requiredVersion));
	}

	/**
	 * Meta data fields stored at the beginning of the persisted JSON.
	 */
	@JsonPropertyOrder({VERSION_FIELD, TYPE_FIELD})
	private static class ContainerMetaData {

		/**
		 * Version. The name of the version enum constant.
		 */
		@JsonProperty(VERSION_FIELD)
		private final String version;

		/**
		 * The type of the payload for this container meta data. This is a {@link Class#getSimpleName()} basically.
		 */
		@JsonProperty(TYPE_FIELD)
		private final String type;

		public ContainerMetaData(String version, String type) {
			this.version = version;
			this.type = type;
		}
	}
}
