package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.util.List;

/**
 * A {@link UniformPath} of type {@link UniformPath.EType#CODE_SCOPES}. Its first segment is the name of a
 * code scope, the further segments form the path of code in that code scope.
 */
public final class CodeScopeUniformPath extends UniformPath {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Parses the string form of a code-scopes path.
	 *
	 * @throws IllegalArgumentException
	 *             if the path is invalid or no code-scopes path.
	 */
	public static CodeScopeUniformPath parse(String path) {
		if (UniformPath.parse(path) instanceof CodeScopeUniformPath codeScopePath) {
			return codeScopePath;
		}
		throw new IllegalArgumentException("Not a code-scopes path: " + path);
	}

	/** Constructor for the given (escaped, validated) segments below the root. */
	/* package */ CodeScopeUniformPath(List<String> segments) {
		super(EType.CODE_SCOPES, segments);
	}
}
