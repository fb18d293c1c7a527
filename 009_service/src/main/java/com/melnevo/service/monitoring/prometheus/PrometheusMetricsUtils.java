/*
 * Builds a legend such as "0 := A, 1 := B" by joining each enum constant's ordinal and name in
 * declaration order.
 */
package com.melnevo.service.monitoring.prometheus;

import java.util.Arrays;
import java.util.stream.Collectors;

public class PrometheusMetricsUtils {
	public static <E extends Enum<E>> String createCommentForEnumConversion(Class<E> enumClass) {
		return Arrays.stream(enumClass.getEnumConstants()).map(e -> e.ordinal() + " := " + e)
				.collect(Collectors.joining(", "));
	}
}
