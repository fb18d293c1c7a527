/*
 * Wraps a long id and renders it as a decimal index key.
 */
package com.melnevo.core.authenticate.github.index;

public record LongKey(long key) {
    String asIndexKey() {
        return Long.toString(key);
    }
}
