package com.melnevo.index.utils;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Util class for common operations enforcing constraints on collections of user defined patterns and expressions. */
public final class CollectionValidationUtils {

	/** Validates and transforms a collection of items using a given {@link FunctionWithException} requiring validity.
	 * Throws an aggregated error listing all invalid items and their corresponding errors to the user.
	 *
	 * @return A collection of the successfully mapped items.
	 */
	public static <T, R> Collection<R> validateAndMap(Collection<T> items,
			FunctionWithException<T, R, Exception> validatingMapper) throws ConnectorValidationException {
		// Mapping goes on after a failure so that all invalid items are reported together rather
		// than only the first.
		ArrayList<R> validMappedItems = new ArrayList<>();
		PairList<T, Exception> itemsWithErrors = new PairList<>();

		items.forEach(item -> {
			Optional<Exception> exception = Optional.empty();

			try {
				// A null result is added like any other, which validateCollection relies on.
				R result = validatingMapper.apply(item);
				validMappedItems.add(result);
			} catch (Exception e) {
				exception = Optional.of(e);
			}

			// CORBIT_OFF NullPointer
			exception.map(e -> Pair.createPair(item, e)).ifPresent(itemsWithErrors::add);
			// CORBIT_ON NullPointer
		});

		// If any item fails, the mapped results are discarded and only the aggregated error is
		// thrown.
		if (!itemsWithErrors.isEmpty()) {
			throwAggregatedError(itemsWithErrors);
		}
		// An empty input yields an empty list and no exception.
		return validMappedItems;
	}

	/** Validates and applies a given {@link ConsumerWithException} requiring validity to all items. Throws an aggregated
	 * error listing all invalid items and their corresponding errors to the user.
	 */
	public static <T> void validateCollection(Collection<T> items, ConsumerWithException<T, Exception> validator)
			throws ConnectorValidationException {
		// The mapped nulls are thrown away; only the validation side effect and error aggregation
		// matter.
		validateAndMap(items, item -> {
			validator.accept(item);
			return null;
		});
	}

	private static <T> void throwAggregatedError(PairList<T, Exception> invalidPatternsWithErrors)
			throws ConnectorValidationException {
		// One line per failed item, e.g. two bad items give two lines joined with newlines after
		// the header.
		String joinedErrors = String.join("\n", invalidPatternsWithErrors.map((pattern, error) ->
				"Invalid configuration item '%s': %s".formatted(pattern, ((Exception) error).getMessage())));

		ConnectorValidationException aggregatedException =
				new ConnectorValidationException("Invalid entries in configuration: \n" + joinedErrors);
		// The original exceptions are attached as suppressed so their stack traces are kept.
		invalidPatternsWithErrors.getSecondList().forEach(aggregatedException::addSuppressed);

		throw aggregatedException;
	}

	private CollectionValidationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
