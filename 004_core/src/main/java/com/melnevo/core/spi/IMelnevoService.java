package com.melnevo.core.spi;

import org.atteo.classindex.IndexSubclasses;

/**
 * Interface for services that can be resolved by {@link MelnevoServiceLoader}.
 */
@IndexSubclasses
public interface IMelnevoService {
    // marker interface to load SPIs from ClassPath
}
