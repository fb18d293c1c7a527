/*
 * Reports each ABAP DDIC element as exactly one type, whose name is the unique ABAP element name
 * derived from the uniform path alone; the file content and language are ignored.
 */
package com.melnevo.index.dependencies.abap.ddic;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import org.solmerio.engine.abap.UniqueAbapElementName;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;

public class AbapDdicTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		Type type = new Type(UniqueAbapElementName.of(uniformPath).getUniqueName());
		return Collections.singletonList(type);
	}

}
