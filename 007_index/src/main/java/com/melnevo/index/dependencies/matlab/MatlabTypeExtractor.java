package com.melnevo.index.dependencies.matlab;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class MatlabTypeExtractor extends TypeExtractorBase {

		/*
		 * You can name the method arbitrarily (obviously you should use something
		 * sensible ;) ), but each filename translates into one function with the file
		 * name, where the .m gets removed.
		 */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		// For "dir/foo.m" this yields "foo"; a file without the ".m" suffix keeps its full element
		// name.
		String name = getFunctionName(uniformPath);

		// Guards a null name so that no type is built from it; an empty list is returned instead.
		if (name == null) {
			return CollectionUtils.emptyList();
		}

		return toType(name);
	}

	/** Defined functions are indexed by their filename */
	private static String getFunctionName(String uniformPath) {
		String filename = UniformPathUtils.getElementName(uniformPath);
		return StringUtils.stripSuffix(filename, ".m");
	}

}
