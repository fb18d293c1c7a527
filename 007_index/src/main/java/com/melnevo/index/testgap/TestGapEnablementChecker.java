/*
 * Answers per-path TGA enablement questions from a map built once, when the object is constructed,
 * out of per-code-scope settings and the code scopes mapping index. Paths missing from that map
 * fall back to the default code scope's value.
 */
package com.melnevo.index.testgap;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.resource.CodeScopesMappingIndex;

import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class TestGapEnablementChecker {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CodeScopeAware<Boolean> tgaEnablement;
	/**
	 * Holds only the paths passed to the constructor, so lookups for other paths take the fallback
	 * in isTgaEnabled.
	 */
	private final Map<UniformPath, Boolean> tgaEnablementPerPath;

	public TestGapEnablementChecker(Collection<UniformPath> uniformPaths,
			CodeScopesMappingIndex codeScopesMappingIndex, CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
			throws StorageException {
		this.tgaEnablement = tgaEnablementPerCodeScope;
		// Resolution happens here, so a StorageException from the index surfaces at construction
		// rather than during lookups.
		this.tgaEnablementPerPath = CodeScopeUtils.getValuesForPaths(uniformPaths, codeScopesMappingIndex,
				tgaEnablementPerCodeScope);
	}

	public boolean isTgaEnabled(UniformPath uniformPath) {
		if (!tgaEnablementPerPath.containsKey(uniformPath)) {
			LOGGER.error(
					"Could not find code scope for uniform path '{}'. Falling back to TGA enablement in the default code scope.",
					uniformPath);
			// An unknown path is logged as an error but still yields a value instead of failing.
			return tgaEnablement.getValueForDefaultCodeScope();
		}
		return tgaEnablementPerPath.get(uniformPath);
	}
}
