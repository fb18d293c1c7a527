package com.melnevo.core.utils;

import java.io.InputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectReader;
import tools.jackson.dataformat.yaml.YAMLFactory;
import tools.jackson.dataformat.yaml.YAMLMapper;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

/** Methods for reading and writing YAML files. */
public final class YamlUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Captures the generic type Map<String, Object> at runtime, so the readMap methods can hand it
	 * to the reader without an unchecked cast.
	 */
	private static final TypeReference<Map<String, Object>> STRING_TO_OBJECT_MAP = new TypeReference<>() {
	};

	/**
	 * FAIL_ON_TRAILING_TOKENS only checks what follows the value within the parser the reader
	 * consumes; readDocument reads a single value, so later documents are never reached. Numbers
	 * written as strings stay quoted.
	 */
	private static final YAMLMapper MAPPER = JsonUtils.configureDefaultSettings(YAMLMapper.builder(
							YAMLFactory.builder()
									.disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
									.enable(YAMLWriteFeature.MINIMIZE_QUOTES)
									.enable(YAMLWriteFeature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS)
									.enable(YAMLWriteFeature.INDENT_ARRAYS_WITH_INDICATOR)
									.build()))
			.enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
			.build();

	/**
	 * Deserializes the given YAML content to an instance of the given class, or returns {@code null} if the content
	 * was invalid. In case of an invalid content, the error is logged including the given uniform path to support
	 * debugging.
	 */
	public static <T> @Nullable T readFileContent(String uniformPath, String fileContent, Class<T> type) {
		try {
			return read(fileContent, type);
		} catch (JacksonException e) {
			// The uniform path is logged as the only hint at which file failed, because the parser
			// error itself does not name the file.
			LOGGER.error("Error parsing yaml file: {}", uniformPath, e);
			return null;
		}
	}

	/**
	 * Deserializes the first YAML document in the given content into an instance of the given class. The content of
	 * further documents is ignored.
	 */
	public static <T> @Nullable T read(String content, Class<T> type) {
		// The parser is created here and handed over; readDocument owns it from then on and closes
		// it.
		return readDocument(MAPPER.createParser(content), MAPPER.readerFor(type));
	}

	/**
	 * Deserializes the first YAML document in the given content into an instance of the target type. The content of
	 * further documents is ignored.
	 */
	public static <T> @Nullable T read(String content, TypeReference<T> type) {
		return readDocument(MAPPER.createParser(content), MAPPER.readerFor(type));
	}

	/**
	 * Deserializes the first YAML document in the given stream into an instance of the target type. The content of
	 * further documents is ignored.
	 */
	public static <T> @Nullable T read(InputStream stream, TypeReference<T> type) {
		return readDocument(MAPPER.createParser(stream), MAPPER.readerFor(type));
	}

	/** Deserializes the first YAML document in the given content as a map. See {@link #read(String, TypeReference)}. */
	public static @Nullable Map<String, Object> readMap(String content) {
		return read(content, STRING_TO_OBJECT_MAP);
	}

	/** Deserializes the first YAML document in the given stream as a map. See {@link #read(InputStream, TypeReference)} */
	public static @Nullable Map<String, Object> readMap(InputStream stream) {
		return read(stream, STRING_TO_OBJECT_MAP);
	}

	/** Serializes the given value to a YAML string. */
	public static String write(Object value) {
		return MAPPER.writeValueAsString(value);
	}

	/** Advances the parser to the start of the first document and reads it. Closes the parser before returning. */
	private static <T> @Nullable T readDocument(JsonParser parser, ObjectReader reader) {
		try (parser) {
			// An empty input or one holding no value yields no token at all, so null is returned
			// instead of letting the reader fail on empty content.
			if (parser.nextToken() == null) {
				return null;
			}
			// Reads exactly one value starting at the current token, so the first document is
			// returned and any further ones are left unread.
			return reader.readValue(parser);
		}
	}

	private YamlUtils() {
		// Throwing here also stops instantiation through reflection, not just through ordinary
		// calls.
		throw new UtilsInstantiationNotSupportedException();
	}
}
