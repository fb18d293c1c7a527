package eu.galriro.check.framework.core.option;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads and writes the TSV files describing the checks of a tool ({@code check-mappings.tsv}) and
 * their options ({@code check-options.tsv}). Both files start with a header row.
 * <p>
 * Mapping columns: ID in Tool, Readable Name, Category, Group, Default Enablement (an
 * {@link EFindingEnablement} name, or {@value #IGNORED} for ignored checks), Comments, Upstream URL,
 * and optionally the check targets (comma-separated {@link ECheckTarget} names, empty for all) and
 * whether the check is auto allowed ({@code true}).
 * <p>
 * Option columns: Check ID, Option ID, Readable Name, Description, Type (an
 * {@link EToolCheckOptionType} name), Default Value.
 */
public class CheckMappingAndCheckOptionTSVUtils {

	/** The default enablement written for ignored checks. */
	public static final String IGNORED = "IGNORED";

	/** The value of not yet decided categories, groups and enablements in generated mappings. */
	public static final String TODO = "TODO";

	/** The header row of check mapping files. */
	public static final String CHECK_MAPPINGS_HEADER = String.join("\t", "ID in Tool", "Readable Name", "Category",
			"Group", "Default Enablement", "Comments", "Upstream URL");

	/** The header row of check option files. */
	public static final String CHECK_OPTIONS_HEADER = String.join("\t", "Check ID", "Option ID", "Readable Name",
			"Description", "Type", "Default Value");

	private static final String TAB = "\t";

	private CheckMappingAndCheckOptionTSVUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Reads the check mappings of the given file by check id, in file order. Rows still holding
	 * {@value #TODO} values are rejected.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource mappingsFile) {
		return readCheckMappingsFromTsv(mappingsFile, false, false);
	}

	/**
	 * Reads the check mappings of the given file by check id, in file order.
	 *
	 * @param allowTodoCategorization
	 *            whether rows whose category or group is still {@value #TODO} are accepted.
	 * @param allowTodoEnablement
	 *            whether rows whose default enablement is still {@value #TODO} are accepted (as
	 *            ignored checks).
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource mappingsFile,
			boolean allowTodoCategorization, boolean allowTodoEnablement) {
		return parseCheckMappings(mappingsFile.getLines(), mappingsFile.getPath(), allowTodoCategorization,
				allowTodoEnablement);
	}

	/** Reads the check mappings of the given file, see {@link #readCheckMappingsFromTsv(Resource)}. */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(File mappingsFile) throws IOException {
		return readCheckMappingsFromTsv(mappingsFile.toPath());
	}

	/** Reads the check mappings of the given file, see {@link #readCheckMappingsFromTsv(Resource, boolean, boolean)}. */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(File mappingsFile,
			boolean allowTodoCategorization, boolean allowTodoEnablement) throws IOException {
		return readCheckMappingsFromTsv(mappingsFile.toPath(), allowTodoCategorization, allowTodoEnablement);
	}

	/** Reads the check mappings of the given file, see {@link #readCheckMappingsFromTsv(Resource)}. */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Path mappingsFile) throws IOException {
		return readCheckMappingsFromTsv(mappingsFile, false, false);
	}

	/** Reads the check mappings of the given file, see {@link #readCheckMappingsFromTsv(Resource, boolean, boolean)}. */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Path mappingsFile,
			boolean allowTodoCategorization, boolean allowTodoEnablement) throws IOException {
		return parseCheckMappings(Files.readAllLines(mappingsFile, StandardCharsets.UTF_8), mappingsFile.toString(),
				allowTodoCategorization, allowTodoEnablement);
	}

	private static Map<String, CheckMapping> parseCheckMappings(List<String> lines, String fileName,
			boolean allowTodoCategorization, boolean allowTodoEnablement) {
		Map<String, CheckMapping> mappings = new LinkedHashMap<>();
		for (String line : dataLines(lines)) {
			String[] columns = line.split(TAB, -1);
			Preconditions.checkState(columns.length >= 5, "Line of %s has less than 5 columns: %s", fileName, line);
			String checkId = columns[0].trim();
			String category = columns[2].trim();
			String group = columns[3].trim();
			Preconditions.checkState(allowTodoCategorization || (!TODO.equals(category) && !TODO.equals(group)),
					"Check %s in %s is not categorized yet", checkId, fileName);
			CheckMapping mapping = new CheckMapping(checkId, columns[1].trim(), category, group,
					parseEnablement(columns[4].trim(), checkId, fileName, allowTodoEnablement), column(columns, 5),
					column(columns, 6), Boolean.parseBoolean(column(columns, 8)), parseTargets(column(columns, 7)));
			Preconditions.checkState(mappings.put(checkId, mapping) == null, "Duplicate check %s in %s", checkId,
					fileName);
		}
		return mappings;
	}

	private static @Nullable EFindingEnablement parseEnablement(String enablement, String checkId, String fileName,
			boolean allowTodoEnablement) {
		if (enablement.isEmpty() || IGNORED.equalsIgnoreCase(enablement)) {
			return null;
		}
		if (TODO.equalsIgnoreCase(enablement)) {
			Preconditions.checkState(allowTodoEnablement, "Check %s in %s has no default enablement yet", checkId,
					fileName);
			return null;
		}
		return EFindingEnablement.valueOf(enablement.toUpperCase());
	}

	private static Set<ECheckTarget> parseTargets(String targets) {
		if (targets.isEmpty()) {
			return EnumSet.allOf(ECheckTarget.class);
		}
		EnumSet<ECheckTarget> result = EnumSet.noneOf(ECheckTarget.class);
		for (String target : targets.split(",")) {
			result.add(ECheckTarget.valueOf(target.trim()));
		}
		return result;
	}

	/** Writes the given mappings, in the given order, with a header row to the given file. */
	public static void writeCheckMappingsToFile(File file, List<CheckMapping> mappings) throws IOException {
		writeCheckMappingsToFile(file.toPath(), mappings);
	}

	/** Writes the given mappings, in the given order, with a header row to the given file. */
	public static void writeCheckMappingsToFile(Path file, Collection<CheckMapping> mappings) throws IOException {
		writeTsv(file, CHECK_MAPPINGS_HEADER, mappings, CheckMappingAndCheckOptionTSVUtils::toTsvRow);
	}

	/** Writes the header and one row per item, in the given order, to the given file. */
	private static <T> void writeTsv(Path file, String header, Collection<T> items, Function<T, String> toRow)
			throws IOException {
		List<String> lines = new ArrayList<>();
		lines.add(header);
		for (T item : items) {
			lines.add(toRow.apply(item));
		}
		Files.write(file, lines, StandardCharsets.UTF_8);
	}

	private static String toTsvRow(CheckMapping mapping) {
		List<String> columns = new ArrayList<>(List.of(mapping.checkId, mapping.getReadableCheckName(),
				mapping.category, mapping.group,
				mapping.defaultEnablement == null ? IGNORED : mapping.defaultEnablement.name(), mapping.comments,
				mapping.upstreamURL));
		boolean allTargets = mapping.checkTargets.size() == ECheckTarget.values().length;
		if (!allTargets || mapping.autoAllowed) {
			columns.add(allTargets ? ""
					: mapping.checkTargets.stream().map(ECheckTarget::name).collect(Collectors.joining(",")));
		}
		if (mapping.autoAllowed) {
			columns.add(Boolean.TRUE.toString());
		}
		return String.join(TAB, columns);
	}

	/**
	 * Merges the given newly available mappings into the existing ones: checks no longer available
	 * are removed, new checks are added, and checks in both keep their existing mapping.
	 */
	public static void updateCheckMapping(Map<String, CheckMapping> existingMappings,
			Map<String, CheckMapping> availableMappings) {
		existingMappings.keySet().retainAll(availableMappings.keySet());
		availableMappings.forEach(existingMappings::putIfAbsent);
	}

	/**
	 * Ensures that the given group is not yet mapped to a category other than the given one.
	 *
	 * @throws IllegalStateException
	 *             if the group is already mapped to another category.
	 */
	public static void validateGroupToCategoryMapping(String group, String category,
			Map<String, String> groupToCategory) {
		String existingCategory = groupToCategory.get(group);
		Preconditions.checkState(existingCategory == null || existingCategory.equals(category),
				"Group %s belongs to category %s and cannot also belong to category %s", group, existingCategory,
				category);
	}

	/** Reads the check options of the given file. */
	public static Set<ToolCheckOption> readCheckOptionsFromTsv(Resource optionsFile) {
		Set<ToolCheckOption> options = new LinkedHashSet<>();
		for (String line : dataLines(optionsFile.getLines())) {
			String[] columns = line.split(TAB, -1);
			Preconditions.checkState(columns.length >= 5, "Line of %s has less than 5 columns: %s",
					optionsFile.getPath(), line);
			options.add(new ToolCheckOption(columns[0].trim(), columns[1].trim(), columns[2].trim(),
					columns[3].trim(), EToolCheckOptionType.valueOf(columns[4].trim()), column(columns, 5)));
		}
		return options;
	}

	/** Reads the check options of the given file by the id of their check. */
	public static Multimap<String, ToolCheckOption> readCheckOptionsFromTsvByFullID(Resource optionsFile) {
		Multimap<String, ToolCheckOption> optionsByCheckId = ArrayListMultimap.create();
		for (ToolCheckOption option : readCheckOptionsFromTsv(optionsFile)) {
			optionsByCheckId.put(option.checkId, option);
		}
		return optionsByCheckId;
	}

	/** Writes the given options, in the given order, with a header row to the given file. */
	public static void writeCheckOptionsToFile(File file, List<ToolCheckOption> options) throws IOException {
		writeCheckOptionsToFile(file.toPath(), options);
	}

	/** Writes the given options, in the given order, with a header row to the given file. */
	public static void writeCheckOptionsToFile(Path file, List<ToolCheckOption> options) throws IOException {
		writeTsv(file, CHECK_OPTIONS_HEADER, options, option -> String.join(TAB, option.checkId, option.optionId,
				option.getReadableName(), option.getDescription(), option.type.name(),
				option.getDefaultValue() == null ? "" : option.getDefaultValue()));
	}

	/** Returns the lines after the header row that are not blank. */
	private static List<String> dataLines(List<String> lines) {
		return lines.stream().skip(1).filter(line -> !line.isBlank()).toList();
	}

	/** Returns the trimmed column of the given index, or an empty string if the row is shorter. */
	private static String column(String[] columns, int index) {
		if (index < columns.length) {
			return columns[index].trim();
		}
		return "";
	}
}
