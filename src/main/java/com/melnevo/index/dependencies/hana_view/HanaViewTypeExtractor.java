package com.melnevo.index.dependencies.hana_view;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts the type of a SAP HANA view (analytic, attribute or calculation view): each view file defines one view,
 * named as the file without its extension. Other views refer to it by this name (the last segment of their
 * {@code resourceUri}).
 */
public class HanaViewTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		return toType(getViewName(uniformPath));
	}

	/** Returns the name of the view defined in the file, e.g. "SALES" for "pkg/SALES.calculationview". */
	static String getViewName(String uniformPath) {
		String fileName = UniformPathUtils.getElementName(uniformPath);
		int extensionStart = fileName.lastIndexOf('.');
		if (extensionStart <= 0) {
			return fileName;
		}
		return StringUtils.stripSuffix(fileName, fileName.substring(extensionStart));
	}
}
