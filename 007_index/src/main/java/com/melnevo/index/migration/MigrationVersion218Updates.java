/*
 * Defines MIGRATION_218, a list of 35 JSON migrations that each keep a Dart check's id but change
 * its group from "Redundant Literals" to another one. IDS holds the check ids and OLD_GROUP the
 * shared source group. Every ConfigurationOptionReplacement takes the same id as both its first
 * and third argument, so entries differ only in the id and the fourth, target-group argument. The
 * class has no methods: callers read MIGRATION_218, which is built during class initialization
 * after IDS and OLD_GROUP.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/** Moves the listed Dart checks from the "Redundant Literals" group to their new groups. */
public class MigrationVersion218Updates {

	/**
	 * Positions matter because MIGRATION_218 picks these ids by index, so inserting, removing or
	 * reordering an id shifts which group each check is moved to. The list must also stay declared
	 * above MIGRATION_218: static fields initialize in textual order, and IDS would still be null
	 * when MIGRATION_218 is built.
	 */
	private static final List<String> IDS = Arrays.asList(
			"dart.avoid_final_parameters",
			"dart.avoid_init_to_null",
			"dart.avoid_redundant_argument_values",
			"dart.avoid_returning_null_for_void",
			"dart.avoid_returning_this",
			"dart.avoid_single_cascade_in_expression_statements",
			"dart.avoid_types_on_closure_parameters",
			"dart.avoid_unnecessary_containers",
			"dart.cascade_invocations",
			"dart.join_return_with_assignment",
			"dart.omit_local_variable_types",
			"dart.one_member_abstracts",
			"dart.prefer_expression_function_bodies",
			"dart.prefer_initializing_formals",
			"dart.type_init_formals",
			"dart.unnecessary_brace_in_string_interps",
			"dart.unnecessary_breaks",
			"dart.unnecessary_const",
			"dart.unnecessary_constructor_name",
			"dart.unnecessary_final",
			"dart.unnecessary_getters_setters",
			"dart.unnecessary_lambdas",
			"dart.unnecessary_late",
			"dart.unnecessary_library_directive",
			"dart.unnecessary_new",
			"dart.unnecessary_null_aware_assignments",
			"dart.unnecessary_null_in_if_null_operators",
			"dart.unnecessary_overrides",
			"dart.unnecessary_parenthesis",
			"dart.unnecessary_raw_strings",
			"dart.unnecessary_string_escapes",
			"dart.unnecessary_string_interpolations",
			"dart.unnecessary_this",
			"dart.unnecessary_to_list_in_spreads",
			"dart.use_rethrow_when_possible"
	);
	/**
	 * Shared source group, passed as the second argument of every replacement below.
	 */
	private static final String OLD_GROUP = "Redundant Literals";

	/**
	 * Entry i pairs IDS.get(i) with its target group, and getFirst() is the same as get(0). For
	 * example, index 3, dart.avoid_returning_null_for_void, goes to Error-prone Practices; index
	 * 13, dart.prefer_initializing_formals, to Modernization; and index 34,
	 * dart.use_rethrow_when_possible, to Imprecise Handling. By target: 17 go to Bad Practice, 8
	 * to Unused Code, 4 to Design Flaws, 3 to Error-prone Practices, and one each to
	 * Modernization, Comment Completeness and Imprecise Handling. Arrays.asList gives a fixed-size
	 * list, so add or remove on it throws.
	 */
	public static final List<IJsonMigration> MIGRATION_218 =
			Arrays.asList(
					new ConfigurationOptionReplacement(
							IDS.getFirst(), OLD_GROUP,
							IDS.getFirst(), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(1), OLD_GROUP,
							IDS.get(1), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(2), OLD_GROUP,
							IDS.get(2), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(3), OLD_GROUP,
							IDS.get(3), "Error-prone Practices"
					),
					new ConfigurationOptionReplacement(
							IDS.get(4), OLD_GROUP,
							IDS.get(4), "Design Flaws"
					),
					new ConfigurationOptionReplacement(
							IDS.get(5), OLD_GROUP,
							IDS.get(5), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(6), OLD_GROUP,
							IDS.get(6), "Unused Code"
					),
					new ConfigurationOptionReplacement(
							IDS.get(7), OLD_GROUP,
							IDS.get(7), "Unused Code"
					),
					new ConfigurationOptionReplacement(
							IDS.get(8), OLD_GROUP,
							IDS.get(8), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(9), OLD_GROUP,
							IDS.get(9), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(10), OLD_GROUP,
							IDS.get(10), "Unused Code"
					),
					new ConfigurationOptionReplacement(
							IDS.get(11), OLD_GROUP,
							IDS.get(11), "Design Flaws"
					),
					new ConfigurationOptionReplacement(
							IDS.get(12), OLD_GROUP,
							IDS.get(12), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(13), OLD_GROUP,
							IDS.get(13), "Modernization"
					),
					new ConfigurationOptionReplacement(
							IDS.get(14), OLD_GROUP,
							IDS.get(14), "Unused Code"
					),
					new ConfigurationOptionReplacement(
							IDS.get(15), OLD_GROUP,
							IDS.get(15), "Unused Code"
					),
					new ConfigurationOptionReplacement(
							IDS.get(16), OLD_GROUP,
							IDS.get(16), "Unused Code"
					),
					new ConfigurationOptionReplacement(
							IDS.get(17), OLD_GROUP,
							IDS.get(17), "Unused Code"
					),
					new ConfigurationOptionReplacement(
							IDS.get(18), OLD_GROUP,
							IDS.get(18), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(19), OLD_GROUP,
							IDS.get(19), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(20), OLD_GROUP,
							IDS.get(20), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(21), OLD_GROUP,
							IDS.get(21), "Design Flaws"
					),
					new ConfigurationOptionReplacement(
							IDS.get(22), OLD_GROUP,
							IDS.get(22), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(23), OLD_GROUP,
							IDS.get(23), "Comment Completeness"
					),
					new ConfigurationOptionReplacement(
							IDS.get(24), OLD_GROUP,
							IDS.get(24), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(25), OLD_GROUP,
							IDS.get(25), "Error-prone Practices"
					),
					new ConfigurationOptionReplacement(
							IDS.get(26), OLD_GROUP,
							IDS.get(26), "Error-prone Practices"
					),
					new ConfigurationOptionReplacement(
							IDS.get(27), OLD_GROUP,
							IDS.get(27), "Design Flaws"
					),
					new ConfigurationOptionReplacement(
							IDS.get(28), OLD_GROUP,
							IDS.get(28), "Unused Code"
					),
					new ConfigurationOptionReplacement(
							IDS.get(29), OLD_GROUP,
							IDS.get(29), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(30), OLD_GROUP,
							IDS.get(30), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(31), OLD_GROUP,
							IDS.get(31), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(32), OLD_GROUP,
							IDS.get(32), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(33), OLD_GROUP,
							IDS.get(33), "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							IDS.get(34), OLD_GROUP,
							IDS.get(34), "Imprecise Handling"
					)
			);

}
