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

/** Identifies a list of {@link ExternalAnalysisResult}s of different types.. */

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResults implements Serializable {

	/** Serial UID. */
	private static final long serialVersionUID = 1;
	private final Map<String, List<ExternalAnalysisResult<?>>> results = new HashMap<>();

	public ExternalAnalysisResults() {
	}

	public ExternalAnalysisResults(List<ExternalAnalysisResult<?>> results) {
		results.forEach(this::addResult);
	}

	public ExternalAnalysisResults(ExternalAnalysisResult<?>... results) {
		this(Arrays.asList(results));
	}

	public ExternalAnalysisResults(ExternalAnalysisResults... resultLists) {
		Arrays.stream(resultLists).forEach(this::addAll);
	}

	public void addResult(ExternalAnalysisResult<?> result) {
		// Results are grouped by exact runtime class, so a subclass lands under its own key and is
		// not returned when its supertype is queried.
		String className = result.getClass().getCanonicalName();
		// The list is created once per class; later results of that class are appended in
		// insertion order.
		results.putIfAbsent(className, new ArrayList<>());
		results.get(className).add(result);
	}

	/** Adds all the results of the passed list of results to the list of results. */
	public void addAll(ExternalAnalysisResults resultsToAdd) {
		// Re-adding each result re-derives its key, so results from both containers with the same
		// class end up in one list.
		resultsToAdd.results.values().stream().flatMap(Collection::stream).forEach(this::addResult);
	}

	/** Get all contained results of a certain type or sub-type. */
	public <T extends ExternalAnalysisResult<?>> List<T> getByType(Class<T> clazz) {
		return getByType(clazz.getCanonicalName());
	}

	/** Get all contained results of a certain type or sub-type specified by the type's canonical name. */
	public <T extends ExternalAnalysisResult<?>> List<T> getByType(String canonicalClassName) {
		@SuppressWarnings("unchecked")
		List<T> result = (List) results.get(canonicalClassName);
		if (result == null) {
			// An unknown type yields an immutable empty list rather than null.
			return Collections.emptyList();
		}
		return result;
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

	/** Returns the canonical names of all contained {@link ExternalAnalysisResult} types. */
	public Set<String> getCanonicalTypeNames() {
		return Collections.unmodifiableSet(results.keySet());
	}

	/** Executes action on all contained results of a certain type. */
	public <T extends ExternalAnalysisResult<?>> void executeOnType(Class<T> clazz, Consumer<T> consumer) {
		getByType(clazz).forEach(consumer);
	}

	/**
	 * Takes all results of a certain {@link ExternalAnalysisResult} type and merges their {@link ExternalAnalysisResult#getData()} values
	 * using the provided merge function such that only one instance of this result type is left
	 */
	public <T extends ExternalAnalysisResult<?>> void mergeResultsOfType(Class<T> clazz,
			BinaryOperator<T> mergeFunction) {
		// With no results of this type nothing changes; with one result it is kept unchanged
		// without calling the merge function.
		Optional<T> mergedResult = getByType(clazz).stream().reduce(mergeFunction);
		if (mergedResult.isPresent()) {
			// The whole list is dropped before re-adding, so only the merged instance remains
			// under this key.
			results.remove(clazz.getCanonicalName());
			addResult(mergedResult.get());
		}
	}

	/** Returns whether results are empty. */
	public boolean isEmpty() {
		return results.isEmpty();
	}

	/**
	 * Removes results of one type that match the filter, and drops the type key when none remain
	 * so isEmpty and getCanonicalTypeNames stay accurate.
	 */
	public <T extends ExternalAnalysisResult<?>> void removeIfType(Class<T> clazz, Predicate<T> filter) {
		List<T> resultsByType = getByType(clazz);
		// Works on the stored list directly because getByType returns the backing list; for an
		// absent type this acts on an immutable empty list.
		resultsByType.removeIf(filter);
		if (resultsByType.isEmpty()) {
			results.remove(clazz.getCanonicalName());
		}
	}
}
