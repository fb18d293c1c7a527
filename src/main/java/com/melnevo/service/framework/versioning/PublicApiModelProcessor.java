package com.melnevo.service.framework.versioning;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.ResourceAnnotations;

import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.version.Version;

/**
 * Serves the public API ({@link PublicApi} methods and services) also under versioned paths: a service method at
 * {@code api/…} answers at {@code api/v<version>/…} too, e.g. {@code api/v2024.7.0/projects/…}, for the versions from
 * its {@link PublicApi#since()} on ({@link PublicApiVersionFilter} refuses older ones).
 * <p>
 * Where several public methods answer the same requests (same path, HTTP method and media types), they are versions
 * of one endpoint: a versioned request goes to the one that the requested version selects (see
 * {@link #select(List, Version)}), an unversioned one to the current one. Where a public method and an internal one
 * answer the same requests (the public one usually being the deprecated variant of the internal one), the unversioned
 * path keeps the internal method, and the public one only answers under the versioned path.
 */
public class PublicApiModelProcessor implements ModelProcessor {

	/** Name of the path parameter that holds the requested API version, e.g. "2024.7.0". */
	public static final String VERSION_PARAMETER = "melnevoApiVersion";

	/** Prefix of the paths of the REST API. */
	private static final String API_PREFIX = "api";

	/** Pattern of a version in a versioned path. */
	private static final String VERSION_PATTERN = "[0-9]+\\.[0-9]+\\.[0-9]+";

	/** Pattern of a number in a version, as a bound of a range of versions is compared to. */
	private static final String NUMBER_PATTERN = "[0-9]+";

	@Override
	public ResourceModel processResourceModel(ResourceModel resourceModel, Configuration configuration) {
		ResourceModel.Builder builder = new ResourceModel.Builder(false);
		for (Resource resource : resourceModel.getRootResources()) {
			if (!hasPublicMethod(resource)) {
				builder.addResource(resource);
				continue;
			}
			builder.addResource(unversionedPart(resource, resource.getPath()));
			Optional<String> pathAfterPrefix = getPathAfterApiPrefix(resource.getPath());
			if (pathAfterPrefix.isEmpty()) {
				continue;
			}
			List<@Nullable Version> bounds = new ArrayList<>();
			bounds.add(null);
			bounds.addAll(collectVersionBounds(resource, new TreeSet<>()));
			bounds.add(null);
			boolean versionsDiffer = bounds.size() > 2;
			for (int i = 0; i + 1 < bounds.size(); i++) {
				Version from = bounds.get(i);
				Version to = bounds.get(i + 1);
				String versionedPath = API_PREFIX + "/v{" + VERSION_PARAMETER + ": "
						+ createVersionRangePattern(from, to) + "}" + pathAfterPrefix.get();
				versionedPart(resource, versionedPath, versionsDiffer, from).ifPresent(builder::addResource);
			}
		}
		return builder.build();
	}

	/** Returns the sub-resource unchanged: sub-resources are served under the path of their locator. */
	@Override
	public ResourceModel processSubResource(ResourceModel subResourceModel, Configuration configuration) {
		return subResourceModel;
	}

	/**
	 * Returns the part of the given path of a root resource after {@link #API_PREFIX} (empty or starting with a
	 * slash); empty if the path is not below {@link #API_PREFIX}.
	 */
	private static Optional<String> getPathAfterApiPrefix(String path) {
		String relativePath = path;
		if (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		if (!relativePath.equals(API_PREFIX) && !relativePath.startsWith(API_PREFIX + "/")) {
			return Optional.empty();
		}
		return Optional.of(relativePath.substring(API_PREFIX.length()));
	}

	/** Returns whether the given resource or one of its child resources has a method of the public API. */
	private static boolean hasPublicMethod(Resource resource) {
		if (resource.getResourceMethods().stream().anyMatch(PublicApiModelProcessor::isPublic)) {
			return true;
		}
		if (resource.getResourceLocator() != null && isPublic(resource.getResourceLocator())) {
			return true;
		}
		return resource.getChildResources().stream().anyMatch(PublicApiModelProcessor::hasPublicMethod);
	}

	/** Returns the {@link PublicApi} annotation of the given method, empty if it is internal. */
	private static Optional<PublicApi> getPublicApi(ResourceMethod method) {
		return ResourceAnnotations.find(method, PublicApi.class);
	}

	/** Returns whether the given method belongs to the public API. */
	private static boolean isPublic(ResourceMethod method) {
		return getPublicApi(method).isPresent();
	}

	/** Returns the version that introduced the given public method. */
	private static Version getSince(ResourceMethod method) {
		return getPublicApi(method).orElseThrow().since().toVersionObject();
	}

	/** Returns the version that deprecated the given public method, empty if it is not deprecated. */
	private static Optional<Version> getDeprecatedSince(ResourceMethod method) {
		return Arrays.stream(getPublicApi(method).orElseThrow().deprecatedSince()).map(EMelnevoVersion::toVersionObject)
				.min(Comparator.naturalOrder());
	}

	/**
	 * Adds the versions that start or deprecate the public methods of the given resource and its children that
	 * answer the same requests as another public method (the bounds of the ranges of versions in which such an
	 * endpoint is served by one or another method) to the given set, and returns it.
	 */
	private static TreeSet<Version> collectVersionBounds(Resource resource, TreeSet<Version> bounds) {
		for (ResourceMethod method : resource.getResourceMethods()) {
			if (isPublic(method) && getCollidingPublicMethods(resource, method).size() > 1) {
				bounds.add(getSince(method));
				getDeprecatedSince(method).ifPresent(bounds::add);
			}
		}
		for (Resource child : resource.getChildResources()) {
			collectVersionBounds(child, bounds);
		}
		return bounds;
	}

	/** Returns the public methods of the given resource that answer the same requests as the given one (with it). */
	private static List<ResourceMethod> getCollidingPublicMethods(Resource resource, ResourceMethod method) {
		return resource.getResourceMethods().stream()
				.filter(other -> other == method || (isPublic(other) && collide(other, method))).toList();
	}

	/**
	 * Returns the one of the given public methods that serves the requests of the given API version, empty if none
	 * exists yet in that version; with {@code null}, the current one. Among the methods that the version has, the
	 * ones that it does not deprecate come first, then the ones never deprecated, then the newest.
	 */
	private static Optional<ResourceMethod> select(List<ResourceMethod> methods, @Nullable Version version) {
		Comparator<ResourceMethod> order = Comparator
				.comparing((ResourceMethod method) -> getDeprecatedSince(method)
						.filter(deprecatedSince -> version == null || deprecatedSince.compareTo(version) <= 0)
						.isPresent())
				.thenComparing(method -> getDeprecatedSince(method).isPresent())
				.thenComparing(PublicApiModelProcessor::getSince, Comparator.reverseOrder());
		return methods.stream().filter(method -> version == null || getSince(method).compareTo(version) <= 0)
				.min(order);
	}

	/**
	 * Returns a copy of the given resource, under the given path, for the unversioned path: without the public
	 * methods that an internal method answers the same requests as, and, of several public methods that answer the
	 * same requests, with only the current one.
	 */
	private static Resource unversionedPart(Resource resource, String path) {
		Resource.Builder builder = Resource.builder(path).name(resource.getName()).extended(resource.isExtended());
		for (ResourceMethod method : resource.getResourceMethods()) {
			if (!isPublic(method) || isServedUnversioned(resource, method)) {
				builder.addMethod(method);
			}
		}
		if (resource.getResourceLocator() != null) {
			builder.addMethod(resource.getResourceLocator());
		}
		for (Resource child : resource.getChildResources()) {
			builder.addChildResource(unversionedPart(child, child.getPath()));
		}
		return builder.build();
	}

	/** Returns whether the given public method of the given resource answers under the unversioned path. */
	private static boolean isServedUnversioned(Resource resource, ResourceMethod method) {
		boolean collidesWithInternal = resource.getResourceMethods().stream()
				.anyMatch(other -> !isPublic(other) && collide(other, method));
		if (collidesWithInternal) {
			return false;
		}
		return select(getCollidingPublicMethods(resource, method), null).orElseThrow() == method;
	}

	/**
	 * Returns a copy of the given resource, under the given path, with only its public methods and the child
	 * resources that have some; empty if it has none. If the public methods differ between versions, only those
	 * that serve the versions from the given one (exclusive if {@code null}) are kept.
	 */
	private static Optional<Resource> versionedPart(Resource resource, String path, boolean versionsDiffer,
			@Nullable Version from) {
		Resource.Builder builder = Resource.builder(path).name(resource.getName()).extended(resource.isExtended());
		boolean empty = true;
		for (ResourceMethod method : resource.getResourceMethods()) {
			if (isPublic(method) && (!versionsDiffer || isServedFrom(resource, method, from))) {
				builder.addMethod(method);
				empty = false;
			}
		}
		if (resource.getResourceLocator() != null && isPublic(resource.getResourceLocator())) {
			builder.addMethod(resource.getResourceLocator());
			empty = false;
		}
		for (Resource child : resource.getChildResources()) {
			Optional<Resource> versionedChild = versionedPart(child, child.getPath(), versionsDiffer, from);
			if (versionedChild.isPresent()) {
				builder.addChildResource(versionedChild.get());
				empty = false;
			}
		}
		if (empty) {
			return Optional.empty();
		}
		return Optional.of(builder.build());
	}

	/**
	 * Returns whether the given public method of the given resource serves the versions from the given one
	 * (inclusive; {@code null} for the versions before all bounds), up to the next bound.
	 */
	private static boolean isServedFrom(Resource resource, ResourceMethod method, @Nullable Version from) {
		List<ResourceMethod> collidingMethods = getCollidingPublicMethods(resource, method);
		if (collidingMethods.size() == 1) {
			return true;
		}
		if (from == null) {
			return false;
		}
		return select(collidingMethods, from).orElse(null) == method;
	}

	/**
	 * Returns whether the two methods would answer the same requests: same HTTP method, and both consumed and
	 * produced media types compatible.
	 */
	private static boolean collide(ResourceMethod first, ResourceMethod second) {
		return first.getHttpMethod().equals(second.getHttpMethod())
				&& overlap(first.getConsumedTypes(), second.getConsumedTypes())
				&& overlap(first.getProducedTypes(), second.getProducedTypes());
	}

	/** Returns whether two lists of media types (an empty one standing for any type) share a compatible type. */
	private static boolean overlap(List<MediaType> first, List<MediaType> second) {
		List<MediaType> firstTypes = orWildcard(first);
		for (MediaType secondType : orWildcard(second)) {
			if (firstTypes.stream().anyMatch(secondType::isCompatible)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the given media types, or the wildcard type if there are none. */
	private static List<MediaType> orWildcard(List<MediaType> types) {
		if (types.isEmpty()) {
			return List.of(MediaType.WILDCARD_TYPE);
		}
		return types;
	}

	/**
	 * Returns the regular expression of the versions (major.minor.patch) from the given one (inclusive) to the given
	 * one (exclusive); a {@code null} bound leaves that side open.
	 */
	private static String createVersionRangePattern(@Nullable Version from, @Nullable Version to) {
		StringBuilder pattern = new StringBuilder();
		if (from != null) {
			pattern.append("(?=").append(createAtLeastPattern(from)).append("(?![0-9]))");
		}
		if (to != null) {
			pattern.append("(?!").append(createAtLeastPattern(to)).append("(?![0-9]))");
		}
		return pattern.append(VERSION_PATTERN).toString();
	}

	/** Returns the regular expression of the versions (major.minor.patch) at least as high as the given one. */
	private static String createAtLeastPattern(Version version) {
		return "(?:" + createAtLeastPattern(version.getMajor() + 1) + "\\." + NUMBER_PATTERN + "\\." + NUMBER_PATTERN
				+ "|" + version.getMajor() + "\\.(?:" + createAtLeastPattern(version.getMinor() + 1) + "\\."
				+ NUMBER_PATTERN + "|" + version.getMinor() + "\\." + createAtLeastPattern(version.getPatch()) + "))";
	}

	/**
	 * Returns the regular expression of the decimal numbers (without leading zeros) at least as high as the given
	 * one. It uses no braces, which would end the path parameter's pattern.
	 */
	private static String createAtLeastPattern(int number) {
		String digits = Integer.toString(number);
		List<String> alternatives = new ArrayList<>();
		// more digits
		alternatives.add("[1-9]" + "[0-9]".repeat(digits.length()) + "[0-9]*");
		// as many digits, and a higher one at some position
		for (int i = 0; i < digits.length(); i++) {
			int digit = digits.charAt(i) - '0';
			if (digit < 9) {
				alternatives.add(digits.substring(0, i) + "[" + (digit + 1) + "-9]"
						+ "[0-9]".repeat(digits.length() - i - 1));
			}
		}
		alternatives.add(digits);
		return "(?:" + String.join("|", alternatives) + ")";
	}
}
