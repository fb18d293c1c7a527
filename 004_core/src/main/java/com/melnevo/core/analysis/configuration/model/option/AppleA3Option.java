package com.melnevo.core.analysis.configuration.model.option;

/**
 * An object representing an Apple Accessibility Analysis (A3) option, indicated by the name of an option in the IDE's A3
 * UI.
 * <p>
 * A3 provides catalogues of accessibility checks, organized by supported platform and topic. Because these option sets
 * are only available from within the IDE, our A3 plugin uses these IDs to identify a set of tests that will be run. The
 * IDE's A3 UI displays a name for each of these sets, so that is how we refer to them.
 */
public record AppleA3Option(String name) {
}
