package com.melnevo.service.autocomplete;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Filters and ranks entities by the string representation that the transformer returns for each
 * one.
 */
public class EntityFilterHelper<T> {

    private final Function<T, String> filterableStringTransformer;

    /**
     * By default an entity is matched by Objects.toString, so a null element is matched as "null".
     */
    public EntityFilterHelper() {
        this(Objects::toString);
    }

    /**
     * @param filterableStringTransformer function that should return the string representation of element T that is used for the actual filtering.
     */
    public EntityFilterHelper(Function<? super T, String> filterableStringTransformer) {
        CCSMAssert.isNotNull(filterableStringTransformer);
        // The unchecked cast is sound because a function accepting any supertype of T also accepts
        // T.
        @SuppressWarnings("unchecked") Function<T, String> casted = (Function<T, String>) filterableStringTransformer;
        this.filterableStringTransformer = casted;
    }

    /**
     * Filters the elements of the input using the given search term (optionally a regex), sorts according to the
     * given comparator, and truncates the result to the first n results.
     */
    public Stream<T> filter(Collection<? extends T> input, String searchTerm, boolean regex, int maxResults,
                            Comparator<? super T> comparator) {
        // The predicate is built once per call, so a regex is compiled only once and not once per
        // element.
        Predicate<T> filter = getFilter(searchTerm, regex);
        // The cast from Stream<? extends T> to Stream<T> is sound because the stream is only read.
        // The limit is applied after sorting, so these are the top maxResults entries.
        @SuppressWarnings("unchecked") Stream<T> result =
                (Stream<T>) input.stream()
                                 .filter(filter)
                                 .sorted(comparator)
                                 .limit(maxResults);
        return result;
    }

    private Predicate<T> getFilter(String searchTerm, boolean regex) {
        if (regex) {
            try {
                Pattern pattern = Pattern.compile(searchTerm, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                // find() matches anywhere inside the string, case-insensitively, also for
                // non-ASCII letters.
                return (input) -> pattern.matcher(filterableStringTransformer.apply(input)).find();
            } catch (PatternSyntaxException e) {
                // A malformed pattern matches nothing
                return (input) -> false;
            }
        } else {
            // Plain search is a case-insensitive substring match. An empty term matches
            // everything, and a null term throws once an element is tested.
            return (input) -> filterableStringTransformer.apply(input).toLowerCase()
                                                         .contains(searchTerm.toLowerCase());
        }
    }
}
