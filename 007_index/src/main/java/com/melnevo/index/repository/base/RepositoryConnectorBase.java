package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for repository connectors that create {@link IRepositoryConnection}s.
 */
public abstract class RepositoryConnectorBase<C extends IRepositoryConnection> {

	/** The common base parameters step. */
	@StepParameterObject
	protected RepositoryConnectorBaseParameterStep baseParameters = new RepositoryConnectorBaseParameterStep();

	/** Creates the {@link IRepositoryConnection} instance that this class configures. */
	protected abstract C createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException;

	/**
	 * Concatenates a URI with a path suffix, separated by a slash. A leading slash of the path suffix is removed unless
	 * the URI ends with the protocol separator "://", e.g. to keep absolute paths in file URIs. If the path suffix is
	 * empty, the URI is returned unchanged.
	 */
	protected static String concatenateUriAndPathSuffix(String uri, String pathSuffix) {
		// Null and empty suffixes both return the URI unchanged, without adding a trailing slash.
		if (StringUtils.isEmpty(pathSuffix)) {
			return uri;
		}

		if (!uri.endsWith("://")) {
			pathSuffix = StringUtils.stripPrefix(pathSuffix, "/");
		}
		// A slash is appended only if the URI does not already end with one, so "a/" + "b" gives
		// "a/b", not "a//b".
		return StringUtils.ensureEndsWith(uri, "/") + pathSuffix;
	}

	/** Returns the common base parameters step. */
	public RepositoryConnectorBaseParameterStep getBaseParameters() {
		return baseParameters;
	}
}
