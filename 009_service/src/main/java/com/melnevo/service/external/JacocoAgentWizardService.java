/*
 * Suggests package prefixes to configure for JaCoCo agent profiling of a project. The GET handler
 * rejects projects without a JVM language, reads the type index at the default branch head and
 * collects the packages of types found in JVM-language files. Those packages are grouped by their
 * first segment. Each group is narrowed to the longest prefix all its members share before they
 * diverge, with the nested Package value class doing the splitting and prefix slicing.
 */
package com.melnevo.service.external;

import com.google.common.base.Joiner;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * REST service that helps setting up JaCoCo agent profiling. Could help in other similar situations as well.
 */
@Path("api/projects/{project}/jacoco-wizard")
public class JacocoAgentWizardService extends ApiBase {

	/**
	 * Returns all detected toplevel packages for the JVM types of the project.
	 * This means all subpackages of these packages will be profiled (that is, included in class scans).
	 *
	 * <p>
	 * Returns an empty list if no packages could be detected.
	 * </p>
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("packages")
	@Operation(summary = "Get contained package names", description = "All packages that should be profiled "
			+ "(subpackages will be profiled as well).")
	public List<String> getJavaProfilerJvmPackageNames(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		// Configured languages come from the project's meta index, not from the files in the type
		// index.
		Set<ELanguage> languages = AnalysisProfileUtils
				.getConfiguredLanguages(getIndexLayer().openMetaIndex(projectId));
		// A project with no JVM language at all gets a 400 instead of an empty list.
		if (CollectionUtils.intersectionSet(LanguageGroups.JVM_LANGUAGES, languages).isEmpty()) {
			throw new BadRequestException("The project " + projectId + " does not include any JVM languages.");
		}
		// Always the head of the default branch; the caller cannot choose a commit.
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, HistoryAccessOption.readHead(getDefaultBranchName()));

		return guessIncludedPackages(typeIndex);
	}

	/** Guesses toplevel packages in the given repository. */
	@VisibleForTesting
	static List<String> guessIncludedPackages(TypeIndex typeIndex) throws StorageException {
		// Language is derived from each file's uniform path. Type names from JVM files are
		// deduplicated before becoming packages, and equal packages collapse in the set.
		Set<Package> packages = typeIndex.getUniformPathToTypesMap().entrySet().stream()
				.filter(entry -> LanguageGroups.JVM_LANGUAGES.contains(ELanguage.fromPath(entry.getKey()))).map(Map.Entry::getValue)
				.flatMap(type -> type.getTypeNames().stream()).distinct().map(Package::new).collect(Collectors.toSet());
		return calculateIncludedPackages(packages);
	}

	/** Calculates the toplevel package prefixes implied by the given set of packages. */
	@VisibleForTesting
	static List<String> calculateIncludedPackages(Set<Package> packages) {
		// Type names without a dot belong to the default package, which has no prefix to suggest.
		// If only such types exist, the result is empty.
		List<Package> filteredPackages = CollectionUtils.filter(packages, aPackage -> !aPackage.isDefaultPackage());
		if (filteredPackages.isEmpty()) {
			return Collections.emptyList();
		}

		// For example, com.a.x and org.b fall into groups com and org. The groupingBy map has no
		// fixed iteration order, so the order of the returned list is unspecified.
		Map<String, List<Package>> packagesByToplevelPrefix = filteredPackages.stream()
				.collect(Collectors.groupingBy(aPackage -> aPackage.getPrefix(1)));
		List<String> result = new ArrayList<>();
		for (List<Package> toplevelGroupedPackages : packagesByToplevelPrefix.values()) {
			result.addAll(calculateIncludedPackagesForToplevelPackage(toplevelGroupedPackages));
		}
		return result;
	}

	private static Set<String> calculateIncludedPackagesForToplevelPackage(List<Package> packages) {
		// Returns the prefixes at the last length where every package in the group still agrees.
		// Example: com.a.x and com.a.y give {com} at 1, {com.a} at 2, then two prefixes at 3, so
		// {com.a} is returned. A lone package com.a.b yields itself. Bounding the loop by the
		// shortest package keeps the result no longer than that package.
		int minPrefixLength = packages.stream().mapToInt(Package::length).min().orElse(0);
		Set<String> prefixes = getPrefixes(packages, 1);
		for (int prefixLength = 2; prefixLength <= minPrefixLength; prefixLength++) {
			Set<String> nextPrefixes = getPrefixes(packages, prefixLength);
			if (nextPrefixes.size() > 1) {
				return prefixes;
			} else {
				prefixes = nextPrefixes;
			}
		}
		return prefixes;
	}

	private static Set<String> getPrefixes(List<Package> packages, int prefixLength) {
		return CollectionUtils.mapToSet(packages, aPackage -> aPackage.getPrefix(prefixLength));
	}

	/** Represents a package and can be used to select package prefixes. */
	@VisibleForTesting
	static class Package implements Comparable<Package> {

		/**
		 * Segments of the package, without the final type name; empty for the default package.
		 */
		private final List<String> parts;

		/**
		 * Creates the package of the given fully qualified type name.
		 */
		@VisibleForTesting
		Package(String typeName) {
			// "com.a.Foo" gives [com, a], while a name with no dot is placed in the default
			// package.
			if (!typeName.contains(".")) {
				parts = Collections.emptyList();
			} else {
				String[] packages = typeName.split("[.]");
				this.parts = Arrays.asList(packages).subList(0, packages.length - 1);
			}
		}

		private boolean isDefaultPackage() {
			return parts.isEmpty();
		}

		private String getPrefix(int length) {
			// Clamping lets a package shorter than the requested length return its full name
			// instead of failing in subList.
			int safeLength = Math.min(parts.size(), length);
			return Joiner.on(".").join(parts.subList(0, safeLength));
		}

		private int length() {
			return parts.size();
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			Package aPackage = (Package) other;
			return Objects.equals(parts, aPackage.parts);
		}

		@Override
		public int hashCode() {
			return Objects.hash(parts);
		}

		@Override
		public String toString() {
			return Joiner.on(".").join(parts);
		}

		@Override
		public int compareTo(Package other) {
			// Orders alphabetically by the dotted package name.
			return this.toString().compareTo(other.toString());
		}
	}
}
