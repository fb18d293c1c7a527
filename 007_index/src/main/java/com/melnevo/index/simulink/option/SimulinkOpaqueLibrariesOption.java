package com.melnevo.index.simulink.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Users can configure libraries/blocks/subsystems that should be treated like a basic block.
 */
@ExportToTypeScript
@Option(id = SimulinkOpaqueLibrariesOption.OPTION_ID, name = SimulinkOpaqueLibrariesOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.SIMULINK, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class SimulinkOpaqueLibrariesOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "simulink.opaque-libraries";
	public static final String OPTION_NAME = "Opaque Libraries";

	/**
	 * A regex pattern that must match the name of any library that should be treated like a basic block.
	 */
	@JsonProperty("opaqueLibrariesPattern")
	@OptionFieldDescription(name = "Regex pattern for libraries that are treated like basic blocks")
	public String opaqueLibrariesPattern = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// An empty pattern is accepted without compiling, so it can never fail validation and
		// means no library is opaque.
		if (!StringUtils.isEmpty(opaqueLibrariesPattern)) {
			try {
				Pattern.compile(opaqueLibrariesPattern);
			} catch (PatternSyntaxException e) {
				return "Invalid pattern: " + opaqueLibrariesPattern + ". " + e.getMessage();
			}
		}
		// Null signals a valid value; any non-null string is the message shown to the user.
		return null;
	}

	/**
	 * @throws StorageException if the value of the option as a pattern is invalid.
	 * @return A predicate that returns {@code true} for block/library names that should be treated like basic blocks.
	 */
	public Predicate<String> getOpaqueLibrariesPatternAsPredicate() throws StorageException {
		// An empty pattern yields a predicate that rejects every name rather than one that accepts
		// the empty string.
		if (StringUtils.isEmpty(opaqueLibrariesPattern)) {
			return x -> false;
		}

		try {
			Pattern pattern = Pattern.compile(opaqueLibrariesPattern);
			// matches() requires the whole name to match, so "Lib" does not match "MyLib" unless
			// the pattern allows a prefix.
			return string -> pattern.matcher(string).matches();
		} catch (PatternSyntaxException e) {
			// Reached only if the stored value bypassed validate, since validate rejects the same
			// syntax errors.
			throw new StorageException("Invalid pattern: " + opaqueLibrariesPattern + ". " + e.getMessage(), e);
		}
	}

	/**
	 * @return A {@link SimulinkOpaqueLibrariesOption} config from the given {@link ProjectOptionIndex}
	 */
	public static SimulinkOpaqueLibrariesOption loadFromIndex(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		SimulinkOpaqueLibrariesOption option = ProjectOptionRegistry.getInstance().getOption("<p>",
				SimulinkOpaqueLibrariesOption.OPTION_ID, null, SimulinkOpaqueLibrariesOption.class,
				projectOptionIndex);
		// A missing stored option falls back to the default, whose empty pattern makes no library
		// opaque.
		if (option == null) {
			return new SimulinkOpaqueLibrariesOption();
		}
		return option;
	}
}
