package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/**
 * Colors for assessments (GREEN, RED, YELLOW, etc.)
 */
public enum V48ETrafficLightColor {
    /** The color of the 'red' result */
    RED("#FF6633"),
    /** The color of the 'orange' result */
    ORANGE("#FFA500"),
    /** The color of the 'yellow' result */
    YELLOW("#FFFF22"),
    /** The color of the 'green' result */
    GREEN("#66CC66"),
    /** The color of the 'baseline' medium result */
    BASELINE,
    /** The color of unknown results */
    UNKNOWN;

    /** The empty HEX value. */
    private static final String HEX_VALUE_BLACK = "#000000";

    /** Text that is shown to the user. */
    private final String displayText = name().substring(0, 1) + name().substring(1).toLowerCase();

    /** Short text that is shown to the user. */
    private final String shortDisplayText = name().substring(0, 1);

    /** HEX value. */
    private final String hexValue;

    /** Default constructor. */
    V48ETrafficLightColor() {
        // Only BASELINE and UNKNOWN use this constructor, so they get the black hex value.
        this(HEX_VALUE_BLACK);
    }

    /**
     * Additional constructor.
     *
     * @param hexValue HEX value.
     */
    V48ETrafficLightColor(String hexValue) {
        // The display text is derived from the name, for example RED gives "Red" and "R".
        this.hexValue = hexValue;
    }
}
