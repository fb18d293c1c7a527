/*
 * Produces exactly one type per ABAP dictionary object, named by the unique ABAP element name
 * built from its uniform path; content and language are not read.
 */
package com.melnevo.index.dependencies.abap.ddic;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Simple type extractor for ABAP DDIC objects. */
public class AbapDdicTypeExtractor extends TypeExtractorBase {
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		Type type = new Type(UniqueAbapElementName.of(uniformPath).getUniqueName());
		return Collections.singletonList(type);
	}
}
