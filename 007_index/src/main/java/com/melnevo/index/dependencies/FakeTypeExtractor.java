/*
 * Builds a type name from the file path alone and ignores the content and the language. Files with
 * a csproj extension yield no types.
 */
package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A {@link ITypeExtractor} that always returns a type name based on the file
 * name.
 */
public class FakeTypeExtractor extends TypeExtractorBase {

	private static final Set<String> IGNORED_EXTENSIONS = CollectionUtils.asHashSet("csproj");

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		if (IGNORED_EXTENSIONS.contains(UniformPathUtils.getExtension(uniformPath))) {
			return Collections.emptyList();
		}

		// For example, src/foo.bar/Baz.java becomes src/foo.bar/Baz, then src/foo_bar/Baz, then
		// src.foo_bar.Baz. Dots left in directory names are turned into underscores first, so they
		// are not confused with the path separators that become dots.
		uniformPath = StringUtils.removeLastPart(uniformPath, '.');
		uniformPath = uniformPath.replace('.', '_');
		uniformPath = uniformPath.replace('/', '.');

		return toType(uniformPath);
	}

}
