package com.melnevo.index.resource;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A cache entry for system included files.
 * <p>
 * It stores the tokens of the file.
 */
@IndexValueClass
public record SystemIncludeFileCacheEntry(List<IToken> tokens) implements Serializable {

}
