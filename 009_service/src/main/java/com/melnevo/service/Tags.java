/*
 * Holds the tag names that REST operations list in their OpenAPI @Operation annotations, such as
 * SAP, SYSTEM and ADMINISTRATION in the ABAP services. Operations that share a constant appear
 * under the same heading in the generated API documentation.
 */
package com.melnevo.service;

public class Tags {

	/**
	 * The string value, not the constant name, is what appears in the documentation. Editing a
	 * value renames the heading for every operation that uses the constant, and two constants with
	 * equal values would merge into one group.
	 */
	public static final String API = "API";
	public static final String ADMINISTRATION = "Administration";
	public static final String ARCHITECTURE = "Architecture";
	public static final String ANALYSIS_PROFILES = "Analysis profiles";
	public static final String AUDIT = "Audit";
	public static final String AVATARS = "Avatars";
	public static final String BACKUP = "Backup";
	public static final String BADGE = "Badge";
	public static final String BASELINES = "Baselines";
	public static final String CODE_USAGE = "Code Usage";
	public static final String CONNECTORS = "Connectors";
	public static final String DASHBOARDS = "Dashboards";
	public static final String DEBUGGING = "Debugging";
	public static final String DELTA = "Delta";
	public static final String EVENT_ANNOUNCEMENT = "Event Announcement";
	public static final String EXTERNAL_ANALYSIS = "External Analysis";
	public static final String EXTERNAL_STORAGE_BACKENDS = "External Storage Backends";
	public static final String EXTERNAL_METRICS = "External Metrics";
	/**
	 * The constant name and its displayed value differ here. Code refers to EXTERNAL_CREDENTIALS,
	 * while the documentation shows "External Accounts".
	 */
	public static final String EXTERNAL_CREDENTIALS = "External Accounts";
	public static final String FINDINGS = "Findings";
	public static final String GROUPS = "Groups";
	public static final String INSTANCE_COMPARISON = "Instance Comparison";
	public static final String ISSUES = "Issues";
	public static final String LICENSE = "License";
	public static final String LOGGING = "Logging";
	public static final String MISC = "Miscellaneous";
	public static final String MERGE_REQUESTS = "Merge Requests";
	public static final String METRICS = "Metrics";
	public static final String MONITORING = "Monitoring";
	/**
	 * The value is singular even though the constant name is plural.
	 */
	public static final String PERMISSIONS = "Permission";
	public static final String PRE_COMMIT = "Pre-Commit";
	public static final String PROFILERS = "Profilers";
	public static final String PROJECT = "Project";
	public static final String REPORTING = "Reporting";
	public static final String REPOSITORIES = "Repositories";
	public static final String SPEC_ITEMS = "Specification Items";
	/**
	 * Used together with SYSTEM by the ABAP file metadata endpoint.
	 */
	public static final String SAP = "SAP";
	public static final String SIMULINK = "Simulink";
	public static final String STORED_QUERIES = "Stored Queries";
	public static final String SOURCE_CODE = "Source Code";
	public static final String SUPPORT_REQUEST = "Support Request";
	public static final String SYSTEM = "System";
	public static final String TASKS = "Tasks";
	public static final String TEST_COVERAGE = "Test Coverage";
	public static final String TESTS = "Tests";
	public static final String TEST_GAP = "Test Gap Analysis";
	public static final String TEST_INTELLIGENCE = "Test Intelligence";
	public static final String TREEMAP = "Treemap";
	public static final String USERS = "Users";
	public static final String VOTING_CONNECTORS = "Voting Connectors";

}
