/*
 * Holds one fixed table of renamings for static analysis findings: each entry pairs an old finding
 * id and its category with a new id and category, and some entries add a conflict strategy of
 * MERGE. Most entries keep the category. Two entries also move the finding to a different
 * category. One entry maps an id onto itself with the same category. Some targets are shared by
 * two old ids: the discrete-time integrator target and the hisl_0310 target each receive two
 * entries. Nothing here applies the table; it is only data read by other code.
 */
package com.melnevo.index.migration;

import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * Renames several MATLAB Model Advisor findings as well as the names of a few categories in which they are located.
 */
public class MigrationVersion97SimulinkModelAdvisorFindings {

	/**
	 * The entry order is old id, old category, new id, new category, then an optional strategy.
	 * Arrays.asList gives a fixed-size list backed by its array, so add or remove throws
	 * UnsupportedOperationException, while set would still change the shared table. Of the two
	 * entries aimed at hisl_0310, only the second names MERGE. Both entries aimed at the
	 * discrete-time integrator target name it.
	 */
	public static final List<ConfigurationOptionReplacement> MIGRATION_97_FINDING_RENAMINGS =
		Arrays.asList(
			new ConfigurationOptionReplacement(
				"mathworks.naab.identify_unconnected_lines_input_ports_and_output_ports", "Error-prone Practices",
				"mathworks.design.UnconnectedLinesPorts", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_root_model_inport_block_specifications", "Error-prone Practices",
				"mathworks.design.RootInportSpec", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_parameter_tunability_information_ignored_for_referenced_models",
				"Compatibility", "mathworks.design.ParamTunabilityIgnored", "Compatibility"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_optimal_bus_virtuality", "Runtime Performance",
				"mathworks.design.OptBusVirtuality", "Runtime Performance"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_calls_to_sldatatypeandscale", "Discouraged APIs",
				"mathworks.design.CallslDataTypeAndScale", "Discouraged APIs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_discrete_time_integrator_blocks_with_initial_condition_uncertainty",
				"Possible Bugs", "mathworks.design.DiscreteBlock", "Error-prone Practices",
				ConfigurationOptionMigrationBase.EConflictResolutionStrategy.MERGE),

			new ConfigurationOptionReplacement(
				"mathworks.naab.identify_disabled_library_links", "Possible Bugs", "mathworks.design.DisabledLibLinks",
				"Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.identify_unresolved_library_links", "Possible Bugs", "mathworks.design.UnresolvedLibLinks",
				"Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.identify_model_reference_variants_and_variant_subsystems_that_override_variant_choice",
				"Possible Bugs", "mathworks.design.VariantOverride", "Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_function_call_connections", "Possible Bugs",
				"mathworks.design.CheckForProperFcnCallUsage", "Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_model_for_foreign_characters", "Formatting",
				"mathworks.design.characterEncoding", "Formatting"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_bus_usage", "Possible Bugs", "mathworks.design.VirtualBusUsage",
				"Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_potentially_delayed_function_call_block_return_values",
				"Runtime Performance", "mathworks.design.DelayedFcnCallSubsys", "Runtime Performance"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_merge_blocks", "Error-prone Practices", "mathworks.design.MergeBlkUsage",
				"Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_outport_blocks", "Error-prone Practices",
				"mathworks.design.InitParamOutportMergeBlk", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_discrete_time_integrator_blocks", "Error-prone Practices",
				"mathworks.design.DiscreteBlock", "Error-prone Practices",
				ConfigurationOptionMigrationBase.EConflictResolutionStrategy.MERGE),

			new ConfigurationOptionReplacement(
				"mathworks.naab.identify_unit_mismatches_in_the_model", "Possible Bugs",
				"mathworks.design.UnitMismatches", "Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.identify_automatic_unit_conversions_in_the_model", "Error-prone Practices",
				"mathworks.design.AutoUnitConversions", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.identify_disallowed_unit_systems_in_the_model", "Bad Practice",
				"mathworks.design.DisallowedUnitSystems", "Bad Practice"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.identify_undefined_units_in_the_model", "Possible Bugs",
				"mathworks.design.UndefinedUnits", "Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_solver_for_code_generation", "Possible Bugs",
				"mathworks.codegen.SolverCodeGen", "Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_blocks_not_supported_by_code_generation", "Compatibility",
				"mathworks.codegen.codeGenSupport", "Compatibility"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_model_reference_configuration_mismatch", "Compatibility",
				"mathworks.codegen.MdlrefConfigMismatch", "Compatibility"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_code_generation_identifier_formats_used_for_model_reference", "Compatibility",
				"mathworks.codegen.ModelRefRTWConfigCompliance", "Compatibility"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_sample_times_and_tasking_mode", "Runtime Performance",
				"mathworks.codegen.SampleTimesTaskingMode", "Runtime Performance"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_blocks_that_have_constraints_on_tunable_parameters", "Possible Bugs",
				"mathworks.codegen.ConstraintsTunableParam", "Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_diagnostic_settings_for_solvers", "Error-prone Practices",
				"mathworks.hism.hisl_0043", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_diagnostic_settings_for_sample_time", "Error-prone Practices",
				"mathworks.hism.hisl_0044", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_diagnostic_settings_for_data_used_for_debugging",
				"Error-prone Practices", "mathworks.hism.hisl_0305", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_diagnostic_settings_for_type_conversions",
				"Error-prone Practices", "mathworks.hism.hisl_0053", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_diagnostic_settings_for_bus_connectivity",
				"Error-prone Practices", "mathworks.hism.hisl_0307", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_diagnostic_settings_that_apply_to_function_call_connectivity",
				"Error-prone Practices", "mathworks.hism.hisl_0308", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_diagnostic_settings_for_compatibility",
				"Compatibility", "mathworks.hism.hisl_0301", "Compatibility"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_diagnostic_settings_for_model_referencing",
				"Error-prone Practices", "mathworks.hism.hisl_0310", "Error-prone Practices"),
		
			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_model_referencing_settings",
				"Error-prone Practices", "mathworks.hism.hisl_0310", "Error-prone Practices",
				ConfigurationOptionMigrationBase.EConflictResolutionStrategy.MERGE),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_safety_related_diagnostic_settings_for_saving", "Error-prone Practices",
				"mathworks.hism.hisl_0036", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_state_machine_type_of_stateflow_charts", "Error-prone Practices",
				"mathworks.hism.hisl_0311", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_stateflow_charts_for_ordering_of_states_and_transitions", "Error-prone Practices",
				"mathworks.hism.hisf_0002", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_stateflow_debugging_options", "Error-prone Practices", "mathworks.hism.hisf_0011",
				"Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_lookup_table_blocks", "Possible Bugs", "mathworks.hism.hisl_0033",
				"Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_matlab_function_interfaces_with_inherited_properties", "Bad Practice",
				"mathworks.hism.himl_0002", "Bad Practice"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_inconsistent_vector_indexing_methods", "Bad Practice", "mathworks.hism.hisl_0021",
				"Bad Practice"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_blocks_not_recommended_for_c_c_production_code_deployment",
				"Compatibility", "mathworks.hism.hisl_0020", "Compatibility"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_stateflow_charts_for_uniquely_defined_data_objects", "Error-prone Practices",
				"mathworks.hism.hisl_0061", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_signal_routing_blocks", "Error-prone Practices",
				"mathworks.hism.hisl_0034", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_logic_and_bit_operations_blocks", "Error-prone Practices",
				"mathworks.do178.LogicBlockUsage", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_ports_and_subsystems_blocks", "Error-prone Practices",
				"mathworks.do178.PortsSubsystemsUsage", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_model_object_names", "Naming", "mathworks.hism.hisl_0032", "Naming"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.display_model_version_information", "Comment Completeness",
				"mathworks.do178.MdlChecksum", "Comment Completeness"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.display_model_metrics_and_complexity_report", "Comment Completeness",
				"mathworks.iec61508.MdlMetricsInfo", "Comment Completeness"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_unconnected_objects", "Error-prone Practices",
				"mathworks.iec61508.UnconnectedObjects", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_root_inports_with_missing_properties", "Error-prone Practices",
				"mathworks.hism.hisl_0024", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_stateflow_constructs", "Error-prone Practices",
				"mathworks.iec61508.StateflowProperUsage", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_prohibited_blocks_in_discrete_controllers", "Discourage APIs",
				"mathworks.maab.jm_0001", "Discourage APIs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_font_formatting", "Formatting", "mathworks.maab.db_0043", "Formatting"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_return_value_assignments_of_graphical_functions_in_stateflow_charts",
				"Bad Practice", "mathworks.maab.jc_0511", "Bad Practice",
				ConfigurationOptionMigrationBase.EConflictResolutionStrategy.MERGE),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_usage_of_return_values_from_a_graphical_function_in_stateflow_charts",
				"Bad Practice", "mathworks.maab.jc_0521", "Bad Practice"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_event_broadcasts_in_stateflow_charts", "Runtime Performance",
				"mathworks.maab.jm_0012", "Runtime Performance"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_transition_actions_in_stateflow_charts", "Formatting", "mathworks.maab.db_0151",
				"Formatting"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_position_of_trigger_and_enable_blocks", "Member Ordering",
				"mathworks.maab.db_0146", "Member Ordering"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_stateflow_data_objects_with_local_scope", "Bad Practice", "mathworks.maab.db_0125",
				"Bad Practice"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_character_usage_in_signal_labels", "Naming", "mathworks.maab.jc_0221",
				"Naming"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_trigger_and_enable_block_names", "Naming", "mathworks.maab.jc_0281",
				"Naming"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_visibility_of_block_port_names", "Bad Practice", "mathworks.maab.na_0005",
				"Bad Practice"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_bitwise_operations_in_stateflow_charts", "Error-prone Practices",
				"mathworks.maab.na_0001", "Error-prone Practices"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_comparison_operations_in_stateflow_charts", "Possible Bugs",
				"mathworks.maab.na_0013", "Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_unary_minus_operations_on_unsigned_integers_in_stateflow_charts",
				"Possible Bugs", "mathworks.maab.jc_0451", "Possible Bugs",
				ConfigurationOptionMigrationBase.EConflictResolutionStrategy.MERGE),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_for_equality_operations_between_floating_point_expressions_in_stateflow_charts",
				"Error-prone Practices", "mathworks.maab.jc_0481", "Error-prone Practices",
				ConfigurationOptionMigrationBase.EConflictResolutionStrategy.MERGE),

			new ConfigurationOptionReplacement(
				"mathworks.naab.detect_dead_logic", "Unused Code", "mathworks.sldv.deadlogic",
				"Unused Code"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.detect_integer_overflow", "Possible Bugs", "mathworks.sldv.integeroverflow",
				"Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.detect_division_by_zero", "Possible Bugs", "mathworks.sldv.divbyzero",
				"Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.detect_out_of_bound_array_access", "Possible Bugs", "mathworks.sldv.arraybounds",
				"Possible Bugs"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.detect_violation_of_specified_intermediate_minimum_and_maximum_values",
				"Model Advisor Checks (Model Advisor)", "mathworks.sldv.minmax",
				"Model Advisor Checks (Model Advisor)"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.check_compatibility_with_simulink_design_verifier",
				"Model Advisor Checks (Model Advisor)", "mathworks.sldv.compatibility",
				"Model Advisor Checks (Model Advisor)"),

			new ConfigurationOptionReplacement(
				"cqse.nordex.nordex_model_metrics",
				"Model Advisor Checks (Model Advisor)", "nordex.modeladvisor.nordex_model_metrics",
				"Model Advisor Checks (Model Advisor)"),

			new ConfigurationOptionReplacement(
				"mathworks.naab.one_based_vector_indexing",
			"Bad Practice", "mathworks.naab.one_based_vector_indexing", "Bad Practice"),

			new ConfigurationOptionReplacement(
				"cqse.mathworks.melnevo_unsupported_model_advisor_check",
				"Model Advisor",
				"cqse.modeladvisor.melnevo_unsupported_model_advisor_check",
				"Model Advisor"),

			new ConfigurationOptionReplacement("mathworks.naab.melnevo_abnormal_exit_in_model_advisor_check",
				"Model Advisor",
				"cqse.modeladvisor.melnevo_abnormal_exit_in_model_advisor_check",
				"Model Advisor"),

			new ConfigurationOptionReplacement("mathworks.naab.check_usage_of_buses_and_mux_blocks",
				"Model Advisor Checks (Model Advisor)",
				"mathworks.jmaab.na_0010", "Error-prone Practices",
				ConfigurationOptionMigrationBase.EConflictResolutionStrategy.MERGE)
		);
}
