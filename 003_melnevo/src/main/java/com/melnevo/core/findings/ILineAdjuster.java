package com.melnevo.core.findings;

import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.jspecify.annotations.Nullable;

/**
 * Line adjuster interface.
 */
public interface ILineAdjuster {

    /**
     * Calculates the location's new line.
     *
     * @param line
     *            the line to adjust.
     * @param lineNumbers
     *            line numbers used for the adjustment.
     * @return the new line, or {@code null} iff the line does not exist in the (modified) file.
     */
    @Nullable
    LineBasedRegion adjustLine(int line, Set<Integer> lineNumbers);

    /**
     * Return the count of lines of the (original) file.
     */
    int getOriginalLineCount();

    /**
     * Adjust the location's line.
     *
     * @param location
     *            the location.
     * @return a new location, or {@code null} iff the location's file has changed too much and the entire
     *         line/location is not found anymore.
     */
    @Nullable
    ElementLocation adjustLocation(ElementLocation location);
}
