/*
 * Groups related options into fixed categories, each with a human-readable label.
 */
package com.melnevo.core.option;

/** Defines categories in which we can group related options. */
public enum EOptionCategory {

	/**
	 * Order matters: OptionDescriptor uses each constant's ordinal as its category index, so
	 * inserting or reordering constants shifts later indices; OTHER is the fallback for option
	 * classes without an Option annotation.
	 */
	SERVER("Server Settings"), GIT("Git"), AUTH("Authentication"), EMAIL("Email Server"), THRESHOLDS(
			"Metric Thresholds"), SAP("SAP"), SIMULINK("Simulink"), GITHUB(
					"GitHub Integration"), AWS("AWS Integration"), BACKUP("Automatic Backup"), AI(
							"AI Model Providers"), LIMITS("Server Limits"), USAGE_DATA_REPORTING(
									"Usage Data Reporting"), MONITORING("Monitoring"), REGISTRATION(
											"User Registration"), CODE_REVIEW(
													"Code Review"), EXTERNAL_UPLOADS(
															"External Uploads"), BENCHMARK_METADATA(
																	"Benchmark Metadata"), PORTFOLIO(
																			"Portfolio"), INSTANCE_COMPARISON(
																					"Instance Comparison"), CROSS_ANNOTATION_PROJECTS("Cross Annotation Projects"), EXCLUSION_WORKFLOW(
																							"Finding Exclusion Workflow"), OTHER("Other"), APPLE("Apple");

	/**
	 * Display label such as "Server Settings", separate from the constant's own name().
	 */
	private final String name;

	private EOptionCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
