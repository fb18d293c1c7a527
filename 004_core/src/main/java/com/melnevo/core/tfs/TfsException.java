/*
 * Wraps any exception as a repository exception, reusing the cause's message.
 */
package com.melnevo.core.tfs;

import org.solmerio.engine.index.shared.RepositoryException;

public class TfsException extends RepositoryException {

	public TfsException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
