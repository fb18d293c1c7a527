/*
 * Sorts the elements of collection-valued bean properties that carry a CanonicalJson annotation,
 * at serialization time. changeProperties scans the writers Jackson built for a bean. For each
 * annotated writer it builds a comparator, either from the annotated comparator class or by
 * chaining natural-order comparisons of the named element properties, and assigns a
 * StdDelegatingSerializer. That serializer's converter wraps the collection in a SortedCollection,
 * whose @JsonValue method writes a newly sorted list. An annotation that is set up wrongly raises
 * IllegalArgumentException while Jackson builds the bean's serializer.
 */
package org.solmerio.engine.commons.util.canonical;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.StdDelegatingSerializer;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.ClassUtil;
import com.fasterxml.jackson.databind.util.Converter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Modifies the behaviour of certain bean properties to sort any collection stored on them.
 */
class OrderingBeanSerializerModifier extends BeanSerializerModifier {

	private static final long serialVersionUID = 1L;

	@Override
	public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
		// Writers are changed in place, so the returned list keeps the same members in the same
		// order.
		for (BeanPropertyWriter beanProperty : beanProperties) {
			CanonicalJson canonicalJson = beanProperty.getAnnotation(CanonicalJson.class);
			if (canonicalJson != null) {
				applyCanonicalJson(config, beanProperty, canonicalJson);
			}
		}

		return beanProperties;
	}

	private static <T> void applyCanonicalJson(SerializationConfig config, BeanPropertyWriter beanProperty, CanonicalJson canonicalJson) {
		// Only the raw type is checked: any Collection subtype passes, while a Map or array
		// property makes building the serializer fail.
		if (!Collection.class.isAssignableFrom(beanProperty.getType().getRawClass())) {
			throw new IllegalArgumentException(String.format("Type %s is not supported for ordered serialization", beanProperty.getType().getRawClass()));
		}

		// Doing some ugly type juggling here because Java's type system cannot express what we are doing properly.
		Comparator<T> comparator = buildComparator(config, beanProperty, canonicalJson.ordering());
		// The converter's output type is SortedCollection, so Jackson serializes the wrapper and
		// its @JsonValue list instead of the original collection.
		StdDelegatingSerializer serializer = new StdDelegatingSerializer(
				new SortedCollectionConverter<>(comparator, beanProperty.getType()));
		beanProperty.assignSerializer(serializer);
	}

	private static <T> Comparator<T> buildComparator(SerializationConfig config, BeanPropertyWriter beanProperty,
													 CanonicalJson.OrderBy orderBy) {
		// NoComparator is the marker for "no comparator class given"; exactly one of comparator or
		// properties must be set, and the two checks below reject both other cases.
		boolean hasComparator = orderBy.comparator() != CanonicalJson.OrderBy.NoComparator.class;
		boolean hasProperties = orderBy.properties().length > 0;
		if (hasComparator && hasProperties) {
			throw new IllegalArgumentException(String.format(
					"%s annotation on %s has properties (%s) and a comparator (%s) defined, but only one can be present",
					CanonicalJson.OrderBy.class.getSimpleName(), beanProperty.getMember(), Arrays.toString(orderBy.properties()),
					orderBy.comparator()));
		}
		if (!hasComparator && !hasProperties) {
			throw new IllegalArgumentException(String.format(
					"%s annotation on %s has neither properties nor a comparator defined",
					CanonicalJson.OrderBy.class.getSimpleName(), beanProperty.getMember()));
		}

		if (hasComparator) {
			return instantiateComparatorByClass(config, orderBy.comparator());
		}
		// The properties are looked up on the collection's content type, meaning the element type
		// rather than the collection itself.
		return instantiateComparatorByProperties(config, beanProperty.getType().getContentType(), orderBy.properties());
	}

	private static <T> Comparator<T> instantiateComparatorByProperties(SerializationConfig config, JavaType contentType, String[] properties) {
		// Starting from EmptyComparator makes the first thenComparing return the first property's
		// comparator as it is. For example, {"name", "id"} compares by name and uses id only when
		// names are equal.
		Comparator result = EmptyComparator.getInstance();

		// Keys are the property names as Jackson sees them for the element type, so the names in
		// the annotation must match those names.
		Map<String, BeanPropertyDefinition> propertiesByName = config.introspect(contentType).findProperties().stream()
				.collect(Collectors.toMap(BeanPropertyDefinition::getName, Function.identity()));
		for (String propertyName : properties) {
			BeanPropertyDefinition propertyDefinition = propertiesByName.get(propertyName);
			if (propertyDefinition == null) {
				throw new IllegalArgumentException(String.format("Property \"%s\" was not found on %s", propertyName, contentType.getRawClass()));
			}

			// Primitive properties are accepted because the accessor returns their boxed value,
			// which is Comparable.
			if (!Comparable.class.isAssignableFrom(propertyDefinition.getRawPrimaryType()) && !propertyDefinition.getRawPrimaryType().isPrimitive()) {
				throw new IllegalArgumentException(
						String.format("Property \"%s\" is not of type Comparable (detected type: %s)", propertyName,
								propertyDefinition.getRawPrimaryType()));
			}

			AnnotatedMember accessor = propertyDefinition.getAccessor();
			// This lets private fields or getters be read by reflection, following the mapper's
			// own access-override settings.
			if (config.isEnabled(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
				accessor.fixAccess(config.isEnabled(MapperFeature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
			}
			// A null property value sorts before any non-null value instead of failing inside
			// compareTo.
			result = result.thenComparing(accessor::getValue, Comparator.nullsFirst(Comparator.naturalOrder()));
		}

		return result;
	}

	private static <T> @NonNull Comparator<T> instantiateComparatorByClass(SerializationConfig config, Class<? extends Comparator> comparatorClass) {
		try {
			Constructor<? extends Comparator> constructor = comparatorClass.getDeclaredConstructor();
			// A private no-args constructor is rejected outright, even when the mapper would allow
			// its access to be overridden.
			if (Modifier.isPrivate(constructor.getModifiers())) {
				throw new IllegalArgumentException(
						String.format("Comparator %s only has a private no-args constructor and cannot be instantiated", comparatorClass));
			}
			if (config.isEnabled(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
				ClassUtil.checkAndFixAccess(constructor, config.isEnabled(MapperFeature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
			}

			return constructor.newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException(String.format("Unable to instantiate %s", comparatorClass), e);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(String.format("Comparator %s has no invocable no-args constructor", comparatorClass), e);
		}
	}

	/**
	 * Wraps a {@link Collection} and sorts its contents on serialization by the given {@link Comparator}
	 */
	private static class SortedCollection<T> {
		private final Collection<T> source;
		private final Comparator<T> comparator;

		public SortedCollection(Collection<T> source, Comparator<T> comparator) {
			this.source = source;
			this.comparator = comparator;
		}

		@JsonValue
		public List<T> toJson() {
			// A new list is built each time this is serialized, so the wrapped collection itself
			// is never reordered; Stream.sorted is stable, so ties keep their source order.
			return source.stream().sorted(comparator).collect(Collectors.toList());
		}
	}

	/**
	 * A {@link Converter} to convert from {@link Collection} to {@link SortedCollection}
	 */
	private static class SortedCollectionConverter<T> implements Converter<Collection<T>, SortedCollection<T>> {

		private final Comparator<T> comparator;

		private final JavaType inputType;

		private SortedCollectionConverter(Comparator<T> comparator, JavaType inputType) {
			this.inputType = inputType;
			this.comparator = comparator;
		}

		/** {@inheritDoc} */
		@Override
		public JavaType getInputType(TypeFactory typeFactory) {
			return inputType;
		}

		/** {@inheritDoc} */
		@Override
		public JavaType getOutputType(TypeFactory typeFactory) {
			// The output type declares the same element type as the input, so Jackson can pick the
			// serializer for the list's elements.
			return typeFactory.constructCollectionLikeType(SortedCollection.class, inputType.getContentType());
		}

		/** {@inheritDoc} */
		@Override
		public SortedCollection<T> convert(Collection<T> value) {
			return new SortedCollection<>(value, comparator);
		}
	}

	/**
	 * A {@link Comparator} that declares all values to be equal.
	 */
	private static class EmptyComparator<T> implements Comparator<T> {

		/**
		 * The comparator holds no state, so one raw instance is shared for every element type.
		 */
		private static final EmptyComparator INSTANCE = new EmptyComparator<>();

		public static <T> EmptyComparator<T> getInstance() {
			return INSTANCE;
		}

		/** {@inheritDoc} */
		@Override
		public Comparator<T> reversed() {
			// Reversing a comparator that calls every pair equal changes nothing.
			return this;
		}

		/** {@inheritDoc} */
		@Override
		public Comparator<T> thenComparing(Comparator<? super T> other) {
			// Because every comparison here ties, the combined comparator is exactly the other
			// one, so it is returned without wrapping.
			return (Comparator<T>) other;
		}

		/** {@inheritDoc} */
		@Override
		public int compare(T o1, T o2) {
			// Every pair counts as equal, including nulls.
			return 0;
		}
	}
}
