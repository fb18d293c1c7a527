package org.solmerio.lib.commons.uniformpath;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.Serial;
import java.util.List;

/**
 * A {@link UniformPath} of type {@link UniformPath.EType#CODE}, i.e. the path of a code file (or of an
 * element in it).
 */
public final class CodeUniformPath extends UniformPath {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The root of all code paths (the empty path). */
	public static final CodeUniformPath ROOT = new CodeUniformPath(List.of());

	/**
	 * Parses the string form of a code path; used by Jackson, e.g. for map keys of this type in requests.
	 *
	 * @throws IllegalArgumentException
	 *             if the path is invalid or no code path.
	 */
	@JsonCreator
	private static CodeUniformPath parseCodePath(String path) {
		if (UniformPath.parse(path) instanceof CodeUniformPath codePath) {
			return codePath;
		}
		throw new IllegalArgumentException("Not a code path: " + path);
	}

	/** Constructor for the given (escaped, validated) segments below the root. */
	/* package */ CodeUniformPath(List<String> segments) {
		super(EType.CODE, segments);
	}
}
