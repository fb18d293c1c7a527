package com.melnevo.index.dependencies.abap.cds;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/**
 * Maps CDS objects to types, one type per element named after its unique
 * element name.
 */
public class AbapCdsTypeExtractor extends TypeExtractorBase {

	/**
	 * Maps the element to a type.
	 */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		// A CDS object defines exactly one type, named by its unique element name.
		Type type = new Type(UniqueAbapElementName.of(uniformPath).getUniqueName());
		return Collections.singletonList(type);
	}

}
