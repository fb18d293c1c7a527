/*
 * A Jackson deserializer that reads a CounterSet from either a JSON array of elements or an object
 * of element counts, based on the first token. The element type is not known when the deserializer
 * is built without arguments. Jackson fills it in by calling createContextual, which creates a new
 * instance typed from the annotated property. Both read paths build a fresh factory deserializer
 * for that element type, resolve it and delegate parsing to it.
 */
package com.melnevo.index.admin.instance_comparison.util;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Deserializes counter sets from two different formats. <b>The List representation</b>:
 *
 * <pre>
 *  {"metric1":["elem1","elem2","elem2","elem3"]}
 * </pre>
 *
 * and <b>the Map representation</b>:
 *
 * <pre>
 *  {"metric1":{"elem1":1, "elem2":2, "elem3":1}}
 * </pre>
 */
public class MultisetToCounterSetDeserializer extends JsonDeserializer<CounterSet<?>>
		implements ContextualDeserializer {

	/**
	 * The element type of the counter set, taken from the property's first type parameter. It is
	 * null in an instance made by the no-argument constructor.
	 */
	private final JavaType valueType;

	public MultisetToCounterSetDeserializer() {
		this(null);
	}

	public MultisetToCounterSetDeserializer(JavaType valueType) {
		this.valueType = valueType;
	}

	@Override
	public CounterSet<?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
		// When called with the parser not yet on a token, this steps to the first token so the
		// array/object decision below can see it.
		if (p.currentToken() == null) {
			p.nextToken();
		}

		if (p.currentToken() == JsonToken.START_ARRAY) {
			// maybe we need to deserialize json created from ImmutableMultiset which is streamed
			// to a list, so we must maintain continuity with stored json
			return deserializeMultisetRepresentation(p, ctxt);
		} else {
			return deserializeCounterSetRepresentation(p, ctxt);
		}
	}

	private CounterSet<?> deserializeMultisetRepresentation(JsonParser p, DeserializationContext ctxt)
			throws IOException {
		// Builds a List<valueType> deserializer, so elements are converted to the property's
		// element type and not left as plain JSON values.
		JsonDeserializer<?> collectionDeserializer = ctxt.getFactory()
				.createCollectionDeserializer(ctxt,
						ctxt.getTypeFactory().constructCollectionType(List.class, valueType),
						ctxt.getConfig().introspect(valueType));
		List<?> deserialized = (List<?>) deserialize(ctxt, collectionDeserializer, p);
		CounterSet<Object> result = new CounterSet<>();
		// Each list element is counted once, so duplicates add up: ["a","b","b"] yields a:1 and
		// b:2.
		deserialized.forEach(result::inc);
		return result;
	}

	private CounterSet<?> deserializeCounterSetRepresentation(JsonParser p, DeserializationContext ctxt)
			throws IOException {
		// The object form is read as a bean of type CounterSet<valueType>, so the counts map onto
		// the counter set's own properties.
		JavaType type = ctxt.getTypeFactory().constructParametricType(CounterSet.class, valueType);
		JsonDeserializer<Object> defaultDeserializer = ctxt.getFactory()
				.createBeanDeserializer(ctxt, type, ctxt.getConfig().introspect(type));
		return (CounterSet<?>) deserialize(ctxt, defaultDeserializer, p);
	}

	private static <T> T deserialize(DeserializationContext ctxt, JsonDeserializer<T> deserializer, JsonParser p)
			throws IOException {
		// Deserializers made directly by the factory must be resolved against the context before
		// use, or their dependent deserializers are not linked.
		if (deserializer instanceof ResolvableDeserializer) {
			((ResolvableDeserializer) deserializer).resolve(ctxt);
		}
		return deserializer.deserialize(p, ctxt);
	}

	@Override
	public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
			throws JsonMappingException {
		// For a property typed CounterSet<String>, containedType(0) is String.
		JavaType valueType = property.getType().containedType(0);
		return new MultisetToCounterSetDeserializer(valueType);
	}
}
