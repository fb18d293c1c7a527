/*
 * Times how long every regex pattern of one architecture definition takes to match a project's
 * type names at a given commit, and returns a plain-text report of the ten slowest. The endpoint
 * checks the path, resolves the commit into one history option, parses the architecture file from
 * the content index and collects the strings to match from a dependency calculator. It then times
 * each include and exclude pattern against all of those strings. Every index read uses that same
 * history option, so the definition and the types come from one commit.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.incremental.FileDependencyCalculator;
import com.melnevo.index.architecture.incremental.TypeDependencyCalculator;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/architectures")
public class ProfileArchitecturePatternPerformanceService extends ApiBase {

	@GET
	@Path("{architecture}/performance")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Produces(MediaType.TEXT_PLAIN)
	@Operation(summary = "Profile architecture pattern performance", description = """
			Measures the performance of every include/exclude pattern of the provided architecture, by matching it against all available types.
			Reports the 10 slowest patterns and their runtime.
			Can be used to detect slow patterns in the architecture analysis.
			""", tags = {
			"Architecture",
			"Debugging"
	})
	public String getArchitecturePerformanceStatistics(@PathParam("architecture") UniformPath architecturePath,
			@QueryParam("t") UnresolvedCommitDescriptor commitDescriptor) throws SolmeRioException {
		// Non-architecture paths are rejected with 400 before the commit is resolved or any index
		// is opened.
		if (!architecturePath.isArchitecturePath()) {
			throw new BadRequestException("Provided path '%s' is not an architecture path"
					.formatted(architecturePath));
		}

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolve(commitDescriptor));

		ArchitectureDefinition architectureDefinition = getArchitectureDefinition(architecturePath,
				historyAccessOption);
		Set<String> types = getTypes(architectureDefinition, historyAccessOption);

		PairList<Pattern, Duration> profilingResult = performProfiling(architectureDefinition, types);

		// Sorted by duration, longest first, then cut to at most ten; with fewer patterns all are
		// listed, and an architecture without patterns yields only the header line.
		List<Pair<Pattern, Duration>> mostExpensivePatterns = profilingResult.stream()
				.sorted(Comparator.<Pair<Pattern, Duration>, Duration>comparing(ImmutablePair::getSecond).reversed()).limit(10).toList();

		// Each line shows the Duration in ISO-8601 form, e.g. PT0.0042S, followed by the pattern's
		// regex source as returned by Pattern.toString.
		return "List of most expensive patterns:\n" + mostExpensivePatterns.stream()
				.map(p -> p.getSecond() + " -> " + p.getFirst())
				.collect(Collectors.joining("\n"));
	}

	private ArchitectureDefinition getArchitectureDefinition(UniformPath architecturePath,
			HistoryAccessOption historyAccessOption) throws SolmeRioException {
		// The architecture file's raw text lives in the token element index named content, looked
		// up by the code path that the architecture path resolves to.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);

		TokenElementInfo architecture = contentIndex.getTokenElement(architecturePath.resolveToCodePath());
		// A path with no stored element at the chosen commit gives 404 rather than an empty
		// report.
		if (architecture == null) {
			throw new NotFoundException("Could not find architecture for path '%s'".formatted(architecturePath));
		}
		return ArchitectureDefinitionReader.read(architecturePath.toString(), architecture.getText());
	}

	private Set<String> getTypes(ArchitectureDefinition architectureDefinition, HistoryAccessOption historyAccessOption)
			throws StorageException {
		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class,
				historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		ProjectModuleIndex projectModuleIndex = openProjectIndex(ProjectModuleIndex.class,
				historyAccessOption);

		// The first list of all type dependencies supplies the type names fed to whichever
		// calculator is used below.
		UnmodifiableList<String> types = typeDependencyIndex.getAllTypeDependencies().getFirstList();

		// File-based architectures take the file calculator's result, built from dependencies
		// grouped per uniform path; otherwise the type calculator's result is used. Only the key
		// set is kept, because patterns are matched against keys alone.
		if (architectureDefinition.isFileBased()) {
			FileDependencyCalculator calculator = new FileDependencyCalculator(typeDependencyIndex,
					typeIndex, projectModuleIndex);
			PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex
					.getTypeDependenciesPerUniformPath(types);
			return calculator.createDependencies(typeDependencies).keySet();
		}

		TypeDependencyCalculator calculator = new TypeDependencyCalculator(typeDependencyIndex, typeIndex);
		List<TypeDependencies> typeDependencies = typeDependencyIndex.getTypeDependencies(types);

		return calculator.createDependencies(typeDependencies).keySet();
	}

	private static PairList<Pattern, Duration> performProfiling(ArchitectureDefinition architectureDefinition,
			Set<String> types) {
		PairList<Pattern, Duration> timePerPattern = new PairList<>();

		// distinct relies on Pattern.equals, which Pattern does not override, so only repeats of
		// the same Pattern object are dropped; two separately compiled identical regexes are timed
		// separately.
		Iterator<Pattern> iter = architectureDefinition.getAllComponents().stream()
				.flatMap(component -> Stream.concat(component.getIncludePatterns().stream(),
						component.getExcludePatterns().stream()))
				.distinct()
				.iterator();

		// iterate over each pattern and match it against each type in the index, measuring the runtime
		while (iter.hasNext()) {
			Pattern pattern = iter.next();

			// The interval covers the whole loop over all types, so a duration grows with the
			// number of types and is meaningful only relative to the other patterns of the same
			// call.
			Instant start = DateTimeUtils.now();

			for (String type : types) {
				// The boolean from matches() is discarded; the call is made only so that the
				// matching work is included in the measured time.
				Matcher matcher = pattern.matcher(type);
				//noinspection ResultOfMethodCallIgnored
				matcher.matches();
			}
			Instant end = DateTimeUtils.now();

			// PairList keeps patterns in the order they were timed; ranking happens in the caller.
			timePerPattern.add(pattern, Duration.between(start, end));
		}
		return timePerPattern;
	}
}
