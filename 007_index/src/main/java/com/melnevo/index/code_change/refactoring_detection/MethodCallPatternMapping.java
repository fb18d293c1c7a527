/*
 * Records which call pattern of each matched old method corresponds to which pattern of its new
 * method, and answers whether a given pair was recorded.
 */
package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import org.solmerio.lib.commons.collections.SetMap;

/** Maps method call patterns of old methods to those of new methods and vice versa. */
public class MethodCallPatternMapping {

    /**
     * Two maps allow lookup from either side; one pattern may map to several patterns.
     */
    private final SetMap<String, String> oldToNewPatterns = new SetMap<>();
    private final SetMap<String, String> newToOldPatterns = new SetMap<>();

    public void storeMapping(MethodMatchRegion oldMethod, MethodMatchRegion newRegion) {
        oldToNewPatterns.add(oldMethod.getMethodCallPattern(), newRegion.getMethodCallPattern());
        newToOldPatterns.add(newRegion.getMethodCallPattern(), oldMethod.getMethodCallPattern());
    }

    /**
     * True if the pair is found in either direction; a pattern with no entry gives false for that
     * direction.
     */
    public boolean containsMethodCallMapping(String oldMethodCall, String newMethodCall) {
        return oldToNewPatterns.containsCollection(oldMethodCall)
                && oldToNewPatterns.getCollection(oldMethodCall).contains(newMethodCall) ||
                newToOldPatterns.containsCollection(newMethodCall)
                        && newToOldPatterns.getCollection(newMethodCall).contains(oldMethodCall);
    }
}
