package com.melnevo.core.authenticate.crowd.client;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * Serialized with a "restriction-type" discriminator; the only permitted subtype writes
 * "property-search-restriction".
 */
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	property = "restriction-type"
)
public sealed interface ICrowdSearchRestriction permits ICrowdSearchRestriction.PropertyCrowdSearchRestriction {

	/**
	 * A search restriction that matches a property of an entity.
	 */
	@JsonTypeName("property-search-restriction")
	record PropertyCrowdSearchRestriction<T>(@JsonProperty Property<T> property,
											 @JsonProperty("match-mode") EMatchMode matchMode, @JsonProperty @Nullable T value)
			implements ICrowdSearchRestriction {

		/**
		 * Invariants: property and match mode are non-null. A value is given exactly when the mode
		 * is not NULL, and then it is an instance of the property's type. Example: mode NULL needs
		 * value null, and mode CONTAINS needs a non-null value.
		 */
		public PropertyCrowdSearchRestriction {
			CCSMAssert.isNotNull(property, () -> String.format("Expected \"%s\" to be not null", "property"));
			CCSMAssert.isNotNull(matchMode, () -> String.format("Expected \"%s\" to be not null", "matchMode"));
			CCSMAssert.isTrue((value == null) == (matchMode == EMatchMode.NULL),
					"Expected \"value\" to be (not) null if match mode is not null");
			if (value != null) {
				CCSMAssert.isInstanceOf(value, property.type());
			}
		}

		/** Different match types. */
		public enum EMatchMode {
			/** Value must be an exact match. */
			EXACTLY_MATCHES,
			/** The property must start with the given value. */
			STARTS_WITH,
			/** The property must contain the given value. */
			CONTAINS,
			/** The property must be less than the given value. */
			LESS_THAN,
			/** The property must be greater than the given value. */
			GREATER_THAN,
			/** The property must be null. */
			NULL
		}

		/** JSON representation of property object in restrictions. */
		public record Property<T>(@JsonProperty String name, Class<T> type) {

			/**
			 * Both fields are required, because the type is written to JSON by its simple name.
			 */
			public Property {
				CCSMAssert.isNotNull(name, () -> String.format("Expected \"%s\" to be not null", "name"));
				CCSMAssert.isNotNull(type, () -> String.format("Expected \"%s\" to be not null", "type"));
			}

			/**
			 * Writes the simple class name, e.g. String for String.class, instead of the Class
			 * object.
			 */
			@JsonGetter(value = "type")
			String getTypeName() {
				return type.getSimpleName();
			}
		}
	}
}
