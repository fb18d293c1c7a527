package com.melnevo.core.authenticate.crowd.client;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Represents search restrictions applicable in Atlassian Crowd. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "restriction-type")
public sealed interface ICrowdSearchRestriction permits ICrowdSearchRestriction.PropertyCrowdSearchRestriction {

	/**
	 * Restriction on the value of a single property.
	 */
	@JsonTypeName("property-search-restriction")
	public record PropertyCrowdSearchRestriction<T extends @Nullable Object>(
			@JsonProperty("property") Property<T> property, @JsonProperty("match-mode") EMatchMode matchMode,
			@JsonProperty("value") @Nullable T value) implements ICrowdSearchRestriction {

		/** Creates an immutable new PropertyCrowdSearchRestriction */
		public PropertyCrowdSearchRestriction {
			CCSMAssert.isNotNull(property, () -> String.format("Expected \"%s\" to be not null", "property"));
			CCSMAssert.isNotNull(matchMode, () -> String.format("Expected \"%s\" to be not null", "matchMode"));
			// A null value is allowed exactly when the match mode is NULL; any other combination
			// fails assertion.
			CCSMAssert.isTrue((value == null) == (matchMode == EMatchMode.NULL),
					() -> String.format("Expected \"%s\" to be (not) null if match mode is not null", "value"));

			if (value != null) {
				// Guards against a value whose runtime class does not match the declared property
				// type.
				CCSMAssert.isInstanceOf(value, property.type());
			}
		}

		public enum EMatchMode {
			EXACTLY_MATCHES,
			STARTS_WITH,
			CONTAINS,
			LESS_THAN,
			GREATER_THAN,
			NULL
		}

		/**
		 * Property of a Crowd user or group.
		 *
		 * @param name
		 *        Name of the property.
		 * @param type
		 *        Class of the property's values.
		 */
		public record Property<T extends @Nullable Object>(@JsonProperty("name") String name, Class<T> type) {

			/** Creates an immutable new Property */
			public Property {
				CCSMAssert.isNotNull(name, () -> String.format("Expected \"%s\" to be not null", "name"));
				CCSMAssert.isNotNull(type, () -> String.format("Expected \"%s\" to be not null", "type"));
			}

			@JsonGetter("type")
			/* package */ String getTypeName() {
				return type.getSimpleName();
			}
		}
	}
}
