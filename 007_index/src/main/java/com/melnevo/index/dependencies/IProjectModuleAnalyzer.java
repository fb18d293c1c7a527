package com.melnevo.index.dependencies;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/** Interface for extraction of {@link ProjectModule}s. */
public interface IProjectModuleAnalyzer {

	/** Filters keys to only those that may contain module information. */
	List<String> filterKeys(Collection<String> keys);

	/** Processes a given {@link BasicTokenElementInfo} and extracts a module. */
	Optional<ProjectModule> extractModule(BasicTokenElementInfo token);

}
