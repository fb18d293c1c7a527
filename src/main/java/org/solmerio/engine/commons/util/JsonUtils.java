package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.canonical.CanonicalJson;
import org.solmerio.engine.commons.util.canonical.CanonicalJsonModule;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.cfg.MapperBuilder;

/**
 * Reads and writes JSON with a shared, uniformly configured Jackson mapper. Properties in the JSON that the target
 * type does not know are skipped with a warning instead of failing the deserialization; types that expect such
 * properties can suppress the warning with {@code @JsonIgnoreProperties(ignoreUnknown = true)}.
 * <p>
 * The methods work on the Jackson 2 {@link ObjectMapper} of {@link #getObjectMapper()}, except those that take or
 * return Jackson 3 types ({@code tools.jackson}), which use the equally configured mapper of {@link #getJsonMapper()}.
 */
public class JsonUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The shared Jackson 2 mapper. */
	private static final ObjectMapper OBJECT_MAPPER = configureDefaultSettings(JsonMapper.builder()).build();

	/** The shared Jackson 3 mapper, configured like {@link #OBJECT_MAPPER}. */
	private static final tools.jackson.databind.json.JsonMapper JSON_MAPPER = configureDefaultSettings(
			tools.jackson.databind.json.JsonMapper.builder()).build();

	/**
	 * Mapper for canonical JSON: the same output for equal data, independent of the iteration order of maps and of
	 * the collections marked with {@link CanonicalJson}. The output is pretty printed.
	 */
	private static final ObjectMapper CANONICAL_OBJECT_MAPPER = OBJECT_MAPPER.copy()
			.enable(SerializationFeature.INDENT_OUTPUT).enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
			.registerModule(new CanonicalJsonModule());

	/** Returns the shared Jackson 2 object mapper. */
	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}

	/** Returns the shared Jackson 3 JSON mapper, which uses the settings of {@link #configureDefaultSettings}. */
	public static tools.jackson.databind.json.JsonMapper getJsonMapper() {
		return JSON_MAPPER;
	}

	/**
	 * Applies the default settings of the shared mappers to the given Jackson 2 mapper builder and returns it: unknown
	 * properties are skipped with a warning, creator parameters annotated without a name take the name of the
	 * parameter (the build keeps the parameter names), the Java time types and {@code Optional} are supported, and
	 * objects are read and written by their fields ({@link FieldVisibility}).
	 */
	public static <M extends ObjectMapper, B extends com.fasterxml.jackson.databind.cfg.MapperBuilder<M, B>> B configureDefaultSettings(
			B builder) {
		return builder.addHandler(new UnknownPropertyWarningHandler()).addModule(new ParameterNamesModule())
				.addModule(new JavaTimeModule()).addModule(new Jdk8Module()).visibility(new FieldVisibility());
	}

	/**
	 * Applies the default settings of the shared mappers to the given Jackson 3 mapper builder and returns it. The
	 * mapper then reads and writes like the Jackson 2 mapper of {@link #getObjectMapper()}, and skips unknown
	 * properties with a warning.
	 */
	public static <M extends tools.jackson.databind.ObjectMapper, B extends MapperBuilder<M, B>> B configureDefaultSettings(
			B builder) {
		return builder.configureForJackson2().addHandler(new Jackson3UnknownPropertyWarningHandler());
	}

	/** Returns the Jackson 2 type of a {@link List} with the given element type. */
	public static JavaType getJavaListType(Class<?> elementClass) {
		return OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementClass);
	}

	/**
	 * Serializes the given object to compact JSON. As this is called where no checked exception can be declared
	 * (constructors, log message suppliers), a failure is thrown as {@link UncheckedIOException}.
	 */
	public static String serializeToJSON(@Nullable Object object) {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException("Could not serialize " + describeType(object) + " to JSON", e);
		}
	}

	/** Serializes the given object to pretty printed JSON. */
	public static String serializeToJSONPrettyPrinted(@Nullable Object object) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Could not serialize " + describeType(object) + " to JSON", e);
		}
	}

	/**
	 * Serializes the given object to pretty printed JSON. Unlike {@link #serializeToJSONPrettyPrinted(Object)}, a
	 * failure is thrown as {@link UncheckedIOException}.
	 */
	public static String serializeToJSONPrettyPrint(@Nullable Object object) {
		try {
			return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException("Could not serialize " + describeType(object) + " to JSON", e);
		}
	}

	/**
	 * Serializes the given object to canonical JSON: pretty printed, with the entries of maps ordered by their keys
	 * and the {@link CanonicalJson} collections sorted, so that equal data always yields the same text.
	 */
	public static String serializeToJSONCanonical(@Nullable Object object) throws JsonSerializationException {
		try {
			return CANONICAL_OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Could not serialize " + describeType(object) + " to JSON", e);
		}
	}

	/** Re-formats the given JSON text as pretty printed JSON. */
	public static String prettyPrintJSON(String json) throws JsonSerializationException {
		return serializeToJSONPrettyPrinted(deserializeFromJson(json));
	}

	/**
	 * Returns whether the given text is exactly one JSON value (object, array or scalar), without further content
	 * behind it.
	 */
	public static boolean isValidJson(String json) {
		try {
			return !OBJECT_MAPPER.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(json)
					.isMissingNode();
		} catch (JsonProcessingException e) {
			return false;
		}
	}

	/**
	 * Parses the given JSON text to a tree.
	 *
	 * @return the root node, or {@code null} if the text contains no JSON value.
	 */
	public static @Nullable JsonNode deserializeFromJson(String json) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Could not parse JSON", e);
		}
	}

	/**
	 * Deserializes the given JSON text to an instance of the given class. Returns {@code null} for the JSON value
	 * {@code null}.
	 */
	public static <T> T deserializeFromJson(String json, Class<T> expectedClass) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(json, expectedClass);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Could not deserialize JSON to " + expectedClass.getName(), e);
		}
	}

	/** Deserializes the given JSON text to the given generic type. */
	public static <T> T deserializeFromJson(String json, TypeReference<T> expectedType)
			throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(json, expectedType);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Could not deserialize JSON to " + expectedType.getType(), e);
		}
	}

	/** Deserializes the given JSON text to the given Jackson 2 type. */
	public static <T> T deserializeFromJson(String json, JavaType expectedType) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(json, expectedType);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Could not deserialize JSON to " + expectedType, e);
		}
	}

	/** Deserializes the given JSON tree to an instance of the given class. */
	public static <T> T deserializeFromJson(JsonNode json, Class<T> expectedClass) throws JsonSerializationException {
		return deserializeFromJson(json, OBJECT_MAPPER.constructType(expectedClass));
	}

	/** Deserializes the given JSON tree to the given generic type. */
	public static <T> T deserializeFromJson(JsonNode json, TypeReference<T> expectedType)
			throws JsonSerializationException {
		return deserializeFromJson(json, OBJECT_MAPPER.constructType(expectedType));
	}

	/** Deserializes the given JSON tree to the given Jackson 2 type. */
	public static <T> T deserializeFromJson(JsonNode json, JavaType expectedType) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readerFor(expectedType).readValue(json);
		} catch (IOException e) {
			throw new JsonSerializationException("Could not deserialize JSON to " + expectedType, e);
		}
	}

	/** Deserializes the given Jackson 3 JSON tree to the given generic type with the Jackson 3 mapper. */
	public static <T> T deserializeFromJson(tools.jackson.databind.JsonNode json,
			tools.jackson.core.type.TypeReference<T> expectedType) throws JsonSerializationException {
		return deserializeFromJson(json, JSON_MAPPER.constructType(expectedType));
	}

	/** Deserializes the given Jackson 3 JSON tree to the given Jackson 3 type with the Jackson 3 mapper. */
	public static <T> T deserializeFromJson(tools.jackson.databind.JsonNode json,
			tools.jackson.databind.JavaType expectedType) throws JsonSerializationException {
		try {
			return JSON_MAPPER.readerFor(expectedType).readValue(json);
		} catch (JacksonException e) {
			throw new JsonSerializationException("Could not deserialize JSON to " + expectedType, e);
		}
	}

	/** Deserializes the JSON read from the given reader to an instance of the given class. Closes the reader. */
	public static <T> T deserializeFromJson(Reader reader, Class<T> expectedClass) throws JsonSerializationException {
		return deserializeFromJson(reader, OBJECT_MAPPER.constructType(expectedClass));
	}

	/** Deserializes the JSON read from the given reader to the given Jackson 2 type. Closes the reader. */
	public static <T> T deserializeFromJson(Reader reader, JavaType expectedType) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(reader, expectedType);
		} catch (IOException e) {
			throw new JsonSerializationException("Could not deserialize JSON to " + expectedType, e);
		}
	}

	/**
	 * Deserializes the given JSON text to an instance of the given class like
	 * {@link #deserializeFromJson(String, Class)}, but fails if the result is {@code null}, i.e. the JSON value is
	 * {@code null}.
	 */
	public static <T> T deserializeFromJsonWithNullCheck(String json, Class<T> expectedClass)
			throws JsonSerializationException {
		T result = deserializeFromJson(json, expectedClass);
		if (result == null) {
			throw new JsonSerializationException(
					"Deserializing JSON to " + expectedClass.getName() + " yielded null: " + StringUtils.abbreviate(json,
							100));
		}
		return result;
	}

	/**
	 * Returns the child of the given node under the given key with its first letter in upper case, or if there is
	 * none, under the key with its first letter in lower case. For example, for the key {@code "project"}, the
	 * children {@code "Project"} and {@code "project"} are looked up.
	 */
	public static Optional<JsonNode> getWithCapitalizedOrLowercaseKey(JsonNode node, String key) {
		JsonNode capitalizedKeyChild = node.get(StringUtils.capitalize(key));
		if (capitalizedKeyChild != null) {
			return Optional.of(capitalizedKeyChild);
		}
		return Optional.ofNullable(node.get(StringUtils.uncapitalize(key)));
	}

	private static String describeType(@Nullable Object object) {
		if (object == null) {
			return "null";
		}
		return object.getClass().getName();
	}

	private static void warnAboutUnknownProperty(String propertyName, Object beanOrClass) {
		Object type = beanOrClass;
		if (!(beanOrClass instanceof Class<?>)) {
			type = beanOrClass.getClass();
		}
		LOGGER.warn("Ignoring unknown JSON property '{}' of {}", propertyName, type);
	}

	/** Skips properties the target type does not know and logs a warning for each. */
	private static class UnknownPropertyWarningHandler extends DeserializationProblemHandler {

		/** {@inheritDoc} */
		@Override
		public boolean handleUnknownProperty(DeserializationContext context,
				com.fasterxml.jackson.core.JsonParser parser, JsonDeserializer<?> deserializer, Object beanOrClass,
				String propertyName) throws IOException {
			warnAboutUnknownProperty(propertyName, beanOrClass);
			parser.skipChildren();
			return true;
		}
	}

	/** Jackson 3 variant of {@link UnknownPropertyWarningHandler}. */
	private static class Jackson3UnknownPropertyWarningHandler
			extends tools.jackson.databind.deser.DeserializationProblemHandler {

		/** {@inheritDoc} */
		@Override
		public boolean handleUnknownProperty(tools.jackson.databind.DeserializationContext context,
				tools.jackson.core.JsonParser parser, tools.jackson.databind.ValueDeserializer<?> deserializer,
				Object beanOrClass, String propertyName) {
			warnAboutUnknownProperty(propertyName, beanOrClass);
			parser.skipChildren();
			return true;
		}
	}

	private JsonUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * The JSON of an object holds its annotated and its public fields, not its getters (which derive values or hand
	 * out the objects it works on); records hold their components.
	 */
	private static class FieldVisibility extends VisibilityChecker.Std {

		private static final long serialVersionUID = 1L;

		private FieldVisibility() {
			super(Visibility.NONE, Visibility.NONE, Visibility.ANY, Visibility.ANY, Visibility.PUBLIC_ONLY);
		}

		@Override
		public boolean isGetterVisible(AnnotatedMethod method) {
			return isGetterVisible(method.getAnnotated());
		}

		@Override
		public boolean isGetterVisible(Method method) {
			return isRecordComponentAccessor(method) || super.isGetterVisible(method);
		}

		private static boolean isRecordComponentAccessor(Method method) {
			RecordComponent[] components = method.getDeclaringClass().getRecordComponents();
			return components != null && Arrays.stream(components)
					.anyMatch(component -> component.getAccessor().equals(method));
		}
	}
}
