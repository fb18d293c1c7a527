package com.melnevo.index.architecture.scope;

import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.format.ECodeMappingType;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads architecture definitions from their XML text.
 */
public class ArchitectureDefinitionReader {

	/** Not to be instantiated. */
	private ArchitectureDefinitionReader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Reads the architecture at the given path and checks that its code mappings are valid
	 * regular expressions and name existing components.
	 *
	 * @throws SolmeRioException if the text is no valid architecture
	 */
	public static ArchitectureDefinition read(String uniformPath, String text) throws SolmeRioException {
		ArchitectureDefinition architecture = readWithoutValidation(uniformPath, text);
		validateCodeMappings(architecture);
		return architecture;
	}

	/**
	 * Reads the architecture at the given path without checking its code mappings.
	 *
	 * @throws SolmeRioException if the text cannot be parsed
	 */
	public static ArchitectureDefinition readWithoutValidation(String uniformPath, String text)
			throws SolmeRioException {
		return new ArchitectureDefinitionParser(uniformPath, text).parse();
	}

	/** Checks the code mappings of all components of the architecture. */
	private static void validateCodeMappings(ArchitectureDefinition architecture) throws SolmeRioException {
		for (ComponentNode component : architecture.getAllComponents()) {
			for (CodeMapping mapping : component.getCodeMappings()) {
				if (mapping.getType() == ECodeMappingType.EXCLUDE_COMPONENT) {
					if (architecture.getComponentByName(mapping.getPattern()) == null) {
						throw new SolmeRioException("Component " + component.getName() + " in architecture "
								+ architecture.getName() + " excludes unknown component " + mapping.getPattern());
					}
					continue;
				}
				try {
					Pattern.compile(mapping.getPattern());
				} catch (PatternSyntaxException e) {
					throw new SolmeRioException("Invalid code mapping of component " + component.getName()
							+ " in architecture " + architecture.getName() + ": " + e.getMessage(), e);
				}
			}
		}
	}
}
