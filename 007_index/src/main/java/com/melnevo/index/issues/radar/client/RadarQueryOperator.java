/*
 * Holds one comparison as a one-entry map from operator to value, which @JsonValue makes the whole
 * serialized form; the two factories choose an inclusive or a strict lower bound, which the
 * problem query uses for dates.
 */
package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

/**
 * Object representing a query operator that can support the Radar Search engine querying issues.
 */
public class RadarQueryOperator {
	@JsonValue
	private final Map<ERadarOperatorKey, Object> operator;

	private RadarQueryOperator(ERadarOperatorKey operator, Object value) {
		this.operator = Map.of(operator, value);
	}

	public static RadarQueryOperator greaterThanOrEqual(String greaterThanOrEqualString) {
		return new RadarQueryOperator(ERadarOperatorKey.GREATER_THAN_OR_EQUAL, greaterThanOrEqualString);
	}

	public static RadarQueryOperator greaterThan(String greaterThanString) {
		return new RadarQueryOperator(ERadarOperatorKey.GREATER_THAN, greaterThanString);
	}

	private enum ERadarOperatorKey {
		/**
		 * These annotated names, not the constant names, are what Jackson writes for each
		 * operator.
		 */
		@JsonProperty("gte")
		GREATER_THAN_OR_EQUAL, @JsonProperty("gt")
		GREATER_THAN;
	}
}
