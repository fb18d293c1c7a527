/*
 * Derives a single Simulink type from a file's uniform path alone, ignoring content and language.
 */
package com.melnevo.index.dependencies.simulink;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

/** Extracts a type from a simulink file. */
public class SimulinkTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		// The type name is the uniform path with its last '.'-separated part stripped.
		return toType(SimulinkParsingAndDependencyUtils.getSimulinkType(uniformPath));
	}

}
