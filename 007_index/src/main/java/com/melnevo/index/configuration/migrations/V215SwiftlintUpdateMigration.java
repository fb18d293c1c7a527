/*
 * Brings the SwiftLint settings in analysis profiles up to a newer SwiftLint by rewriting option
 * values, deleting options that no longer exist and renaming others. migrate gathers three fixed
 * groups of IJsonMigration steps into one list and hands it to a JsonMigrator, which returns the
 * migrated JSON string. Every step is built from an option key and an analysis group name.
 */
package com.melnevo.index.configuration.migrations;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;
import com.melnevo.index.migration.finding.ConfigurationOptionValueReplacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Migrates SwiftLint options of analysis profiles to a newer SwiftLint version.
 */
public class V215SwiftlintUpdateMigration implements IJsonMigrator {

	@Override
	public @NonNull String migrate(@Language("JSON") String json) throws MigrationException {
		// Starts from a mutable ArrayList copy because List.of results are immutable and addAll
		// would fail on them. The resulting order is value rewrites, then deletions, then renames.
		List<IJsonMigration> migrations = new ArrayList<>(getValueMigrations());
		migrations.addAll(getRemoveMigrations());
		migrations.addAll(getRenameMigrations());
		// expiring_todo.date_delimiters appears in both a value rewrite and a rename, each
		// addressed by the old key, and the rewrite comes earlier in the list.
		return new JsonMigrator(migrations).migrate(json);
	}

	private static @NonNull List<IJsonMigration> getValueMigrations() {
		// Each map sends an old value to a new one. For example, a validates_start_with_lowercase
		// value of true becomes error and false becomes off. The single-line opening and closing
		// delimiter pair is split onto two lines.
		return List.of(
				ConfigurationOptionValueReplacement.withCaseInsensitive("generic_type_name.validates_start_with_lowercase", "Naming",
						Map.of("false", "off", "true", "error")),
				ConfigurationOptionValueReplacement.withCaseInsensitive("identifier_name.validates_start_with_lowercase", "Naming",
						Map.of("false", "off", "true", "error")),
				ConfigurationOptionValueReplacement.withCaseInsensitive("type_name.validates_start_with_lowercase", "Naming",
						Map.of("false", "off", "true", "error")),
				ConfigurationOptionValueReplacement.withCaseInsensitive("expiring_todo.date_delimiters", "Task Tags",
						Map.of("opening: \"[\", closing: \"]\"", "opening: \"[\"\nclosing: \"]\""))
		);
	}

	private static @NonNull List<IJsonMigration> getRemoveMigrations() {
		// Sixteen deletions. Plain options such as unused_import and their dotted sub-options are
		// listed separately, so each key is removed on its own.
		return List.of(
				new ConfigurationOptionDeletion("anyobject_protocol", "Bad Practice"),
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
		// Each replacement takes an old key, a new key that adds the .yaml_config suffix, and the
		// group the option lives in.
		return List.of(	new ConfigurationOptionReplacement("expiring_todo.date_delimiters",
				"expiring_todo.date_delimiters.yaml_config", "Task Tags"),
			new ConfigurationOptionReplacement("file_types_order.order",
				"file_types_order.order.yaml_config", "Member Ordering"),
			new ConfigurationOptionReplacement("type_contents_order.order",
				"type_contents_order.order.yaml_config", "Member Ordering") );
	}
}
