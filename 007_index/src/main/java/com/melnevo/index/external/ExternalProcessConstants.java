package com.melnevo.index.external;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Defines constants related to the process subtree in the project history. */
public interface ExternalProcessConstants {

	/**
	 * Defines the name of the subtree for uploaded process data adhering to the
	 * UniformPath conventions.
	 */
	public String PROCESS_PATH_NAME = UniformPath.EType.NON_CODE.getPrefix();

	/** Defines the prefix of the process subtree. */
	public String PROCESS_PATH_PREFIX = PROCESS_PATH_NAME + UniformPathUtils.SEPARATOR;

}
