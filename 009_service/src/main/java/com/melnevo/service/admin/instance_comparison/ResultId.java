package com.melnevo.service.admin.instance_comparison;

/**
 * Identifies a result by the project and the contributor it stems from.
 *
 * @param project     the project of the result
 * @param contributor the contributor that provided the result
 */
record ResultId(String project, String contributor) {
}
