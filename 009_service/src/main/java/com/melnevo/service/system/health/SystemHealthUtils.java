package com.melnevo.service.system.health;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Utility methods for {@link SystemHealthCheckService} and {@link SystemHealthMetricService}
 */
public class SystemHealthUtils {

	/**
	 * Determines the items ({@link com.melnevo.index.system_info.ESystemHealthCheck} or
	 * {@link ESystemHealthMetric}) to execute. Empty check list means that all should be executed.
	 */
	public static <E extends Enum<E>> List<E> determineChecksOrMetrics(List<String> checkOrMetricParameters, Class<E> clazz) {
		// No parameters means all constants in declaration order.
		if (checkOrMetricParameters == null || checkOrMetricParameters.size() == 0) {
			return Arrays.asList(clazz.getEnumConstants());
		}

		List<E> checksOrMetrics = new ArrayList<>();
		for (String parameter : checkOrMetricParameters) {
			// Names are matched case-insensitively against the constant names; a duplicate name
			// runs that item twice.
			E checkOrMetric = EnumUtils.valueOfIgnoreCase(clazz, parameter);
			if (checkOrMetric == null) {
				// One unknown name rejects the whole request with 400 before anything runs.
				throw new BadRequestException("Unknown check/metric name: " + parameter);
			}
			checksOrMetrics.add(checkOrMetric);
		}
		return checksOrMetrics;
	}
}
