package com.melnevo.index.resource;

import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A compilation command used to compile a source file. It patches together all of the important parts a compilation
 * database
 * uses.
 */
@IndexValueClass(containedInBackup = true)
public class CompilationCommand implements Serializable {

	/**
	 * Instances are stored in the index through Java serialization, so changes to the fields must
	 * keep stored values readable.
	 */
	private static final long serialVersionUID = 1;
	/** This value is used as default value for the exclude pattern properties and matches nothing. */
	public static final String MATCH_NOTHING_PATTERN_STRING = "(?!)";
	/**
	 * Both exclude patterns are read from JVM properties once, when the class loads; changing the
	 * property later has no effect.
	 */
	private static final String EXCLUDE_DEFINITION_PATTERN_VM_PROPERTY_NAME =
			"com.melnevo.reparsing.exclude_compilation_command_definition_pattern";
	private static final String EXCLUDE_SEARCH_PATH_PATTERN_VM_PROPERTY_NAME =
			"com.melnevo.reparsing.exclude_compilation_command_search_path_pattern";
	/**
	 * Without the property, "(?!)" is used, a lookahead that fails everywhere and so matches no
	 * string.
	 */
	private static final Pattern EXCLUDE_DEFINITION_PATTERN =
			Pattern.compile(System.getProperty(EXCLUDE_DEFINITION_PATTERN_VM_PROPERTY_NAME, MATCH_NOTHING_PATTERN_STRING));
	private static final Pattern EXCLUDE_SEARCH_PATH_PATTERN =
			Pattern.compile(System.getProperty(EXCLUDE_SEARCH_PATH_PATTERN_VM_PROPERTY_NAME, MATCH_NOTHING_PATTERN_STRING));
	/** default compiler. */
	public static final String DEFAULT_CPP_COMPILER_COMMAND = "clang++";
	public static final String DEFAULT_C_COMPILER_COMMAND = "clang";
	/** default command. */
	public static final CompilationCommand EMPTY_CPP_COMMAND = new CompilationCommand(DEFAULT_CPP_COMPILER_COMMAND);
	/**
	 * Shared constants; their lists are empty, yet the definitions list stays a mutable copy, so
	 * callers must not modify these instances.
	 */
	public static final CompilationCommand EMPTY_C_COMMAND = new CompilationCommand(DEFAULT_C_COMPILER_COMMAND);

	/** Include paths. */
	private final IncludePathDetail includePathDetail;

	/**
	 * List of definitions.
	 */
	private final List<String> definitions;

	private final String compilerCommand;

	/**
	 * Further compiler options.
	 */
	private final List<String> otherOptions;

	/** Returns the pattern of definitions to exclude. */
	public static Pattern getExcludeDefinitionPattern() {
		return EXCLUDE_DEFINITION_PATTERN;
	}

	public static Pattern getExcludeSearchPathPattern() {
		return EXCLUDE_SEARCH_PATH_PATTERN;
	}

	/**
	 * Constructor.
	 *
	 * @param includePathDetail    the include paths
	 * @param definitions
	 *                             list of definitions.
	 * @param compilerCommand
	 *                             this is the command that should be run while we add all the paths and other options
	 * @param otherOptions         further compiler options.
	 */
	public CompilationCommand(IncludePathDetail includePathDetail, List<String> definitions, String compilerCommand,
							  List<String> otherOptions) {
		this.includePathDetail = Objects.requireNonNull(includePathDetail);
		// Definitions are copied because excluded entries are removed from this list below;
		// otherOptions is kept as passed.
		this.definitions = new ArrayList<>(definitions);
		this.compilerCommand = Objects.requireNonNull(compilerCommand);
		this.otherOptions = Objects.requireNonNull(otherOptions);

		// Filtering is skipped when the default pattern is in effect, since it cannot remove
		// anything.
		if (!MATCH_NOTHING_PATTERN_STRING.equals(getExcludeDefinitionPattern().pattern())) {
			removeDefinitionsWithMatchingSystemPattern();
		}
		if (!MATCH_NOTHING_PATTERN_STRING.equals(getExcludeSearchPathPattern().pattern())) {
			// This edits the given IncludePathDetail itself, so a caller sharing that object will
			// also see the paths removed.
			removeSearchPathsWithMatchingSystemPattern();
		}
	}

	/**
	 * Constructor.
	 *
	 * @param includePathDetail the include paths
	 * @param definitions       list of definitions.
	 */
	public CompilationCommand(IncludePathDetail includePathDetail,
							  List<String> definitions) {
		this(includePathDetail, definitions, DEFAULT_CPP_COMPILER_COMMAND, Collections.emptyList());
	}

	/**
	 * Constructor.
	 *
	 * @param compilerCommand provide a compiler command that should be executed
	 */
	public CompilationCommand(String compilerCommand) {
		this(new IncludePathDetail(), Collections.emptyList(), compilerCommand, Collections.emptyList());
	}

	/**
	 * @return the include paths
	 */
	public IncludePathDetail getIncludePathDetail() {
		return includePathDetail;
	}

	/** list of definitions */
	public List<String> getDefinitions() {
		return definitions;
	}

	/** returns the compiler command */
	public String getCompilerCommand() {
		return compilerCommand;
	}

	/** Returns the further compiler options. */
	public List<String> getOtherOptions() {
		return otherOptions;
	}

	/**
	 * Removes all definitions matching the EXCLUDE_DEFINITION_PATTERN. Gets the regex to match the definitions from the
	 * com.melnevo.reparsing.exclude_compilation_command_definition_pattern-JVM-property
	 */
	public void removeDefinitionsWithMatchingSystemPattern() {
		// matches() requires the whole definition to match, not only a part of it.
		definitions.removeIf(definition -> getExcludeDefinitionPattern().matcher(definition).matches());
	}

	/**
	 * Removes all search paths matching the EXCLUDE_SEARCH_PATH_PATTERN. Gets the regex to match the search paths from
	 * the com.melnevo.reparsing.exclude_compilation_command_search_path_pattern-JVM-property
	 */
	public void removeSearchPathsWithMatchingSystemPattern() {
		includePathDetail.removeSearchPathsWithMatching(getExcludeSearchPathPattern());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Used for display; entries are joined by single spaces with no quoting, so the text
		// cannot be split back into arguments reliably.
		StringBuilder builder = new StringBuilder("Command: ");
		builder.append(compilerCommand);
		for (IncludeSearchPathEntry entry : includePathDetail.getIncludeSearchPathEntries()) {
			builder.append(" ");
			builder.append(entry.toString());
		}
		for (String definition : definitions) {
			builder.append(" ");
			builder.append(definition);
		}
		for (String option : this.otherOptions) {
			builder.append(" ");
			builder.append(option);
		}
		return builder.toString();
	}

	/** returns the default compilation command for the given token element info. */
	public static CompilationCommand getDefaultCompilationCommand(TokenElementInfo element) {
		// Only C gets the clang default; every other language, C++ included, gets the clang++
		// default.
		if (element.getLanguage() == ELanguage.C) {
			return EMPTY_C_COMMAND;
		}
		return EMPTY_CPP_COMMAND;
	}

	/**
	 * Returns the default compilation command for the language of the given basic token element info: the clang
	 * default for C, the clang++ default for every other language.
	 */
	public static CompilationCommand getDefaultCompilationCommand(BasicTokenElementInfo element) {
		if (element.getLanguage() == ELanguage.C) {
			return EMPTY_C_COMMAND;
		}
		return EMPTY_CPP_COMMAND;
	}
}
