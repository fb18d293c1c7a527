/*
 * Orders items so that those whose lowercased key starts with the token come first, and breaks
 * ties within each group with a downstream comparator on the lowercased keys. The default key is
 * toString and the default tie-break is natural string order.
 */
package com.melnevo.service.autocomplete;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * A comparator for sorting entities by ordering entities with a string that starts with some string first.
 */
public class PrefixPriorityComparator<T> implements Comparator<T> {

    private final Predicate<String> hasPriority;

    private final Function<? super T, String> keyExtractor;

    private final Comparator<? super String> downstreamComparator;

    public PrefixPriorityComparator(String token, boolean regex) {
        this(token, regex, Objects::toString);
    }

    public PrefixPriorityComparator(String token, boolean regex, Function<? super T, String> keyExtractor) {
        this(token, regex, keyExtractor, Comparator.naturalOrder());
    }

    public PrefixPriorityComparator(
            String token, boolean regex, Function<? super T, String> keyExtractor,
            Comparator<? super String> downstreamComparator) {
        if (regex) {
            // Both the token and, in compare, the keys are lowercased, so "Ab" matches the key
            // "ABC" without a case-insensitive flag. An invalid regex throws from this
            // constructor.
            Pattern pattern = Pattern.compile(token.toLowerCase());
            this.hasPriority = key -> pattern.matcher(key).lookingAt();
        } else {
            this.hasPriority = key -> key.startsWith(token.toLowerCase());
        }
        this.keyExtractor = keyExtractor;
        this.downstreamComparator = downstreamComparator;
    }

    @Override
    public int compare(T o1, T o2) {
        String key1 = keyExtractor.apply(o1).toLowerCase();
        String key2 = keyExtractor.apply(o2).toLowerCase();

        // If both keys or neither key has priority, they are compared downstream. For example,
        // with token "re", "report" sorts before "area" through the -1 branch, while "Beta" and
        // "alpha" are compared as "beta" and "alpha".
        if (hasPriority.test(key1) == hasPriority.test(key2)) {
            return downstreamComparator.compare(key1, key2);
        } else if (hasPriority.test(key1)) {
            return -1;
        } else {
            return 1;
        }
    }
}
