package com.melnevo.index.external.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Class that encapsulates {@link ExternalAnalysisResult}s, grouped by the canonical name of their class.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResults implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Map from the canonical names of analysis result types to lists of analysis results.
	 */
	private final Map<String, List<ExternalAnalysisResult<?>>> results = new HashMap<>();

	/** Creates an empty instance. */
	public ExternalAnalysisResults() {
	}

	/** Constructor that passes all values in {@link ExternalAnalysisResult}s to {@link #addResult} */
	public ExternalAnalysisResults(List<ExternalAnalysisResult<?>> results) {
		// Results are grouped by runtime class, so subclasses land under their own key, not under
		// a parent type.
		results.forEach(this::addResult);
	}

	/** Constructor that creates a new instance from all values in the passed {@code results} */
	public ExternalAnalysisResults(ExternalAnalysisResult<?>... results) {
		this(Arrays.asList(results));
	}

	/** Constructor that copies all values from {@code resultLists} into a new instance of {@link ExternalAnalysisResults} */
	public ExternalAnalysisResults(ExternalAnalysisResults... resultLists) {
		Arrays.stream(resultLists).forEach(this::addAll);
	}

	/** Adds the given externalAnalysisResult to this {@link ExternalAnalysisResults} instance */
	public void addResult(ExternalAnalysisResult<?> result) {
		// Keys are canonical names, so anonymous or local result classes would all share a null
		// key.
		String className = result.getClass().getCanonicalName();
		results.putIfAbsent(className, new ArrayList<>());
		results.get(className).add(result);
	}

	/** Adds all values from {@code resultsToAdd} into this instance */
	public void addAll(ExternalAnalysisResults resultsToAdd) {
		// Shares the result objects with the source instance rather than copying them.
		resultsToAdd.results.values().stream().flatMap(Collection::stream).forEach(this::addResult);
	}

	/** Returns classes of all contained results. */
	@SuppressWarnings("unchecked")
	public Stream<Class<? extends ExternalAnalysisResult<?>>> getContainedTypes() {
		return results.keySet().stream().map(className -> {
			try {
				// Keys come from canonical names, which Class.forName resolves only for top-level
				// and static nested classes.
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				// Every key was taken from a loaded class, so a failed lookup is treated as an
				// impossible state.
				throw new AssertionError(e);
			}
		}).map(clazz -> (Class<? extends ExternalAnalysisResult<?>>) clazz.asSubclass(ExternalAnalysisResult.class));
	}

	/** Returns all elements of the given type */
	public <T extends ExternalAnalysisResult<?>> List<T> getByType(Class<T> clazz) {
		return getByType(clazz.getCanonicalName());
	}

	/** Returns all elements of the referenced type */
	@SuppressWarnings("unchecked")
	public <T extends ExternalAnalysisResult<?>> List<T> getByType(String canonicalClassName) {
		// The returned list is the live internal list for a stored type, so changes affect this
		// instance. The empty fallback is immutable.
		List<T> result = (List<T>) results.get(canonicalClassName);
		if (result == null) {
			return Collections.emptyList();
		}
		return result;
	}

	/** Returns all type of results present */
	public Set<String> getCanonicalTypeNames() {
		// Read-only view, but it follows later additions and removals.
		return Collections.unmodifiableSet(results.keySet());
	}

	/**
	 * Executes a certain {@link Consumer} for a certain Type
	 * 
	 * @param <T>
	 *            The type to execute the {@link Consumer} for
	 * @param clazz
	 *            The class object of {@code T} needed to find the relevant {@link ExternalAnalysisResult}
	 * @param consumer
	 *            The consumer executed on every {@link ExternalAnalysisResult} found for the given class
	 */
	public <T extends ExternalAnalysisResult<?>> void executeOnType(Class<T> clazz, Consumer<T> consumer) {
		getByType(clazz).forEach(consumer);
	}

	/**
	 * Allows to merge the values of the {@link ExternalAnalysisResult} of a given type into a single result by using
	 * the given {@link BinaryOperator}.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ExternalAnalysisResult<?>> void mergeResultsOfType(Class<T> clazz,
			BinaryOperator<T> mergeFunction) {
		// With no results of the type nothing changes. Otherwise all of them are replaced by a
		// single merged result, which goes to the end of the map's key set.
		Optional<T> mergedResult = getByType(clazz).stream().reduce(mergeFunction);
		if (mergedResult.isPresent()) {
			results.remove(clazz.getCanonicalName());
			addResult(mergedResult.get());
		}
	}

	/**
	 * Whether this object is empty, i.e. no {@link ExternalAnalysisResult} in any type are contained
	 */
	public boolean isEmpty() {
		return results.isEmpty();
	}

	/**
	 * Removes all elements of the given type for which the given filter procedure holds
	 */
	@SuppressWarnings("unchecked")
	public <T extends ExternalAnalysisResult<?>> void removeIfType(Class<T> clazz, Predicate<T> filter) {
		// Filters the live list in place. An unknown type yields the immutable empty list, and
		// removeIf on it still causes no change.
		List<T> resultsByType = getByType(clazz);
		resultsByType.removeIf(filter);
		// Drops empty groups so isEmpty and getCanonicalTypeNames report only types that still
		// hold results.
		if (resultsByType.isEmpty()) {
			results.remove(clazz.getCanonicalName());
		}
	}

}
