/*
 * Collects the configuration rewrites applied to analysis profiles for a SwiftLint update into one
 * list, built once when the class is initialized. The list holds value replacements first, then
 * option deletions, then option renames, and each entry names the analysis group it targets.
 */
package com.melnevo.index.configuration.migrations;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;
import com.melnevo.index.migration.finding.ConfigurationOptionValueReplacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

/**
 * Handles the configuration changes that were necessary for the SwiftLint update. These are mostly changes of the
 * option values.
 */
public class V215SwiftlintUpdateMigration {

	/** List of configuration migrations for the SwiftLint update. */
	public static final List<IJsonMigration> MIGRATIONS = createMigrations();

	private static List<IJsonMigration> createMigrations() {
		// Starts from a mutable copy because the helper lists are immutable List.of results, and
		// addAll would fail on them directly. The order matters for expiring_todo.date_delimiters,
		// which is both value-replaced and renamed: in list order its value is converted under the
		// old key before the key moves.
		List<IJsonMigration> migrations = new ArrayList<>(getValueMigrations());
		migrations.addAll(getRemoveMigrations());
		migrations.addAll(getRenameMigrations());
		return migrations;
	}

	private static @NonNull List<IJsonMigration> getValueMigrations() {
		// Maps old boolean settings to severity words, so "true" becomes "error" and "false"
		// becomes "off"; the date delimiter entry turns the comma-separated single-line form into
		// two lines.
		return List.of(
				ConfigurationOptionValueReplacement.withCaseInsensitive("generic_type_name.validates_start_with_lowercase",
						"Naming", Map.of("false", "off", "true", "error")),
				ConfigurationOptionValueReplacement.withCaseInsensitive("identifier_name.validates_start_with_lowercase",
						"Naming", Map.of("false", "off", "true", "error")),
				ConfigurationOptionValueReplacement.withCaseInsensitive("type_name.validates_start_with_lowercase",
						"Naming", Map.of("false", "off", "true", "error")),
				ConfigurationOptionValueReplacement.withCaseInsensitive("expiring_todo.date_delimiters", "Task Tags",
						Map.of("opening: \"[\", closing: \"]\"", "opening: \"[\"\nclosing: \"]\""))
		);
	}

	private static @NonNull List<IJsonMigration> getRemoveMigrations() {
		// Each deletion names an option and the analysis group it is removed from; nested keys
		// such as the unused_import sub-options are listed separately from their parent.
		return List.of(new ConfigurationOptionDeletion("anyobject_protocol", "Bad Practice"),
				new ConfigurationOptionDeletion("inert_defer", "Design Flaws"),
				new ConfigurationOptionDeletion("redundant_optional_initialization", "Bad Practice"),
				new ConfigurationOptionDeletion("unused_capture_list", "Unused Code"),
				new ConfigurationOptionDeletion("operator_whitespace", "Formatting"),
				new ConfigurationOptionDeletion("capture_variable", "Bad Practice"),
				new ConfigurationOptionDeletion("explicit_self", "Bad Practice"),
				new ConfigurationOptionDeletion("typesafe_array_init", "Error-prone Practices"),
				new ConfigurationOptionDeletion("unused_declaration", "Unused Code"),
				new ConfigurationOptionDeletion("unused_declaration.include_public_and_open", "Unused Code"),
				new ConfigurationOptionDeletion("unused_declaration.related_usrs_to_skip", "Unused Code"),
				new ConfigurationOptionDeletion("unused_import", "Unused Code"),
				new ConfigurationOptionDeletion("unused_import.require_explicit_imports", "Unused Code"),
				new ConfigurationOptionDeletion("unused_import.allowed_transitive_imports", "Unused Code"),
				new ConfigurationOptionDeletion("unused_import.always_keep_imports", "Unused Code"),
				new ConfigurationOptionDeletion("private_unit_test.regex", "Disabled Tests")
		);
	}

	private static @NonNull List<IJsonMigration> getRenameMigrations() {
		// Moves each option to a key with the .yaml_config suffix in the same group.
		return List.of(
				new ConfigurationOptionReplacement("expiring_todo.date_delimiters", "expiring_todo.date_delimiters.yaml_config", "Task Tags"),
				new ConfigurationOptionReplacement("file_types_order.order", "file_types_order.order.yaml_config", "Member Ordering"),
				new ConfigurationOptionReplacement("type_contents_order.order", "type_contents_order.order.yaml_config", "Member Ordering")
		);
	}
}
