package com.melnevo.index.stacktrace.resolver;

import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.stacktrace.component.StackFrame;

import java.util.Optional;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This resolver tries to resolve {@link UniformPath}s from an upload's method
 * contexts (see {@link StackFrame}).
 * <p>
 * For the Stacktrace parsers to work correctly, method context names need to
 * have the structure {@code package.of.the.method.through.ClassName}.
 * <p>
 * The {@link UniformPathResolver} combines the package part of the method's
 * identifier with the file name of the file, where to method is declared in and
 * performs a look up on the {@link PathLookupIndex}.
 */
public class UniformPathResolver {

	private final PathLookupIndex pathLookupIndex;

	public UniformPathResolver(PathLookupIndex pathLookupIndex) {
		this.pathLookupIndex = pathLookupIndex;
	}

	/**
	 * Tries to resolve the {@link UniformPath} by utilizing the
	 * {@link PathLookupIndex}.
	 *
	 * @return Optional of UniformPath, if one is resolved, empty Optional, if none
	 */
	public Optional<UniformPath> resolveFileName(StackFrame stackFrame) {
		// Frames without a location have no file name to combine with the package, so no lookup is
		// attempted.
		if (stackFrame.getLocation() == null) {
			return Optional.empty();
		}

		StringBuilder stringBuilder = new StringBuilder();

		// The last segment is dropped because it is the class, not the package, and the file name
		// replaces it. For "de.example.Foo" with file "Foo.java" the lookup string is
		// "de/example/Foo.java".
		String classNameAsPath = stackFrame.getClassName().replace('.', '/');
		stringBuilder
				.append(StringUtils.removeLastPart(classNameAsPath, '/'))
				.append('/')
				.append(stackFrame.getLocation().getFileName());

		// The lookup string is a partial path; the index decides which stored path matches best,
		// and may find none.
		Optional<String> foundPath = pathLookupIndex.lookupBestPath(stringBuilder.toString());
		if (foundPath.isPresent()) {
			String[] segments = UniformPathUtils.splitPath(foundPath.get());
			return Optional.of(UniformPath.ofSegments(segments));
		}

		return Optional.empty();
	}
}
