package eu.galriro.check.cpp;

import com.google.common.collect.Sets;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import java.util.Set;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks if the source code has inconsistent extensions, i.e. if suffixes are
 * used for C++ that are not common for C++.
 */
@Check(id = "cqse-cpp-inconsistent-extension", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI }, groupName = "Naming")
public class CppInconsistentExtensionCheck extends CheckImplementationBase {
	
	/** Option that contains the accepted extensions */
	@CheckOption(name = "Expected C++ File Extensions", description = "Extensions that every file containing C++ code is expected to have")
	private Set<String> expectedExtensions = Sets.newHashSet("cpp", "cc", "cxx", "h", "hpp", "hh");

	/** The finding message for this check */
	private String message;

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		super.initialize();
		// The message is built once, after options are applied, and lists the configured
		// extensions.
		message = String.format("C++ source files and headers should use file extensions specific to C++: %s",
				StringUtils.concat(expectedExtensions, ", "));
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		String fileExtension = FileSystemUtils.getFileExtension(context.getUniformPath());

		// A file without any extension always counts as inconsistent.
		boolean inconsistentExtension = fileExtension == null || !expectedExtensions.contains(fileExtension);
		
		// We assume that a file with an unexpected extension contains either C or C++ code. The following decides
		// between those two. In case of doubt we don't show a finding.
		ELanguage decidedLanguage = AmbiguousLanguageResolutionUtils.decideForAmbiguousLanguage(
			Set.of(ELanguage.C, ELanguage.CPP), context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT));

		if (inconsistentExtension && decidedLanguage == ELanguage.CPP) {
			buildFinding(message, buildLocation().forElement()).createAndStore();
		}
	}

}
