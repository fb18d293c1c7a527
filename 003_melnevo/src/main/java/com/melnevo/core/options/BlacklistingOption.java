package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Global option related to the blacklisting feature (e.g., enforcing non-empty rationale).
 */
@ExportToTypeScript
@Option(id = BlacklistingOption.OPTION_ID,
        name = BlacklistingOption.OPTION_NAME,
        type = EOptionType.SERVER,
        category = EOptionCategory.SERVER,
        orderingHint = 600)
@IndexValueClass(containedInBackup = true)
public class BlacklistingOption implements IOption {

    private static final long serialVersionUID = 1L;

    /** The option id. */
    public static final String OPTION_ID = "ts.blacklisting-option";

    /** The option name. */
    public static final String OPTION_NAME = "Finding exclusion (False Positives and Tolerated Findings)";

    /**
     * Flag to globally require a non-empty rationale for approving/rejecting excluded findings or ignoring
     * violations.
     */
    @JsonProperty
    @OptionFieldDescription(name = "Require a rationale for approving/rejecting excluded findings or ignored "
            + "violations")
    public boolean disableEmptyRationale = false;

    /**
     * Flag to globally disable marking findings as false positives.
     */
    @JsonProperty
    @OptionFieldDescription(name = "Disable marking findings as false positives", dependentOptions = "disableFalsePositivesForQualityIndicators")
    public boolean disableFalsePositives = false;

    /**
     * Comma-separated list of quality indicator names for which false positive marking is disabled. If empty, false
     * positives are disabled for all quality indicators.
     */
    @JsonProperty
    @OptionFieldDescription(name = "Apply only to the following quality indicators", description = "Comma-separated list of quality indicators (e.g., \"Security, Error Handling\"). If empty, marking as false positive is disabled for all findings.")
    public String disableFalsePositivesForQualityIndicators = "";

    /**
     * Flag to globally disable toleration of findings.
     */
    @JsonProperty
    @OptionFieldDescription(name = "Disable toleration of findings", dependentOptions = "disableTolerationsForQualityIndicators")
    public boolean disableTolerations = false;

    /**
     * Comma-separated list of quality indicator names for which findings cannot be tolerated. If empty, tolerations are
     * disabled for all quality indicators.
     */
    @JsonProperty
    @OptionFieldDescription(name = "Apply only to the following quality indicators", description = "Comma-separated list of quality indicators (e.g., \"Security, Error Handling\"). If empty, tolerations are disabled for all findings.")
    public String disableTolerationsForQualityIndicators = "";

    /**
     * Parsed caches are transient and excluded from JSON so they are rebuilt from the string
     * fields after loading; they are filled on first use and never reset, so a changed string
     * field on the same instance is not re-read.
     */
    @JsonIgnore
    private transient UnmodifiableSet<String> parsedDisabledTolerationsQualityIndicators;

    @JsonIgnore
    private transient UnmodifiableSet<String> parsedDisabledFalsePositivesQualityIndicators;

    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        return null;
    }

    /** Returns the blacklisting option from the {@link ServerOptionIndex}. */
    public static BlacklistingOption getBlacklistingOption(ServerOptionIndex serverOptionIndex)
            throws StorageException {
        BlacklistingOption result =
                ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, BlacklistingOption.class,
                        serverOptionIndex);
        // Falls back to a fresh instance with every restriction off, so callers never receive
        // null.
        if (result == null) {
            return new BlacklistingOption();
        }
        return result;
    }

    /**
     * Returns true if tolerating findings is disabled for the given quality indicator.
     *
     * @param categoryName the name of the quality indicator
     */
    public boolean isTolerationDisabledForQualityIndicator(String categoryName) {
        // The indicator list only narrows the scope once the master toggle is on; with the toggle
        // off the list is ignored entirely.
        if (!disableTolerations) {
            return false;
        }
        UnmodifiableSet<String> parsed = getParsedDisabledTolerationsQualityIndicators();
        // An empty list means the restriction applies to every quality indicator; otherwise names
        // must match exactly, since trimming is the only normalization.
        return parsed.isEmpty() || parsed.contains(categoryName);
    }

    /**
     * Returns true if marking false positives is disabled for the given quality indicator.
     *
     * @param categoryName the name of the quality indicator
     */
    public boolean isFalsePositiveDisabledForQualityIndicator(String categoryName) {
        if (!disableFalsePositives) {
            return false;
        }
        UnmodifiableSet<String> parsed = getParsedDisabledFalsePositivesQualityIndicators();
        // Same rule as for tolerations: empty list disables false positives everywhere, otherwise
        // only for the listed indicators.
        return parsed.isEmpty() || parsed.contains(categoryName);
    }

    private UnmodifiableSet<String> getParsedDisabledTolerationsQualityIndicators() {
        if (parsedDisabledTolerationsQualityIndicators != null) {
            return parsedDisabledTolerationsQualityIndicators;
        }
        // Caches the parsed set on first access; safe to repeat because parsing is deterministic.
        return parsedDisabledTolerationsQualityIndicators =
                parseQualityIndicatorList(disableTolerationsForQualityIndicators);
    }

    private UnmodifiableSet<String> getParsedDisabledFalsePositivesQualityIndicators() {
        if (parsedDisabledFalsePositivesQualityIndicators != null) {
            return parsedDisabledFalsePositivesQualityIndicators;
        }
        return parsedDisabledFalsePositivesQualityIndicators =
                parseQualityIndicatorList(disableFalsePositivesForQualityIndicators);
    }

    /**
     * Splits on commas, trims each entry and drops blanks, e.g. " Security, ,Error Handling,"
     * gives {"Security", "Error Handling"}; an empty input gives an empty set.
     */
    private static UnmodifiableSet<String> parseQualityIndicatorList(String qualityIndicators) {
        return UnmodifiableSet.of(
                Arrays.stream(qualityIndicators.split(","))
                        .map(String::trim)
                        .filter(qualityIndicator -> !qualityIndicator.isEmpty())
                        .collect(Collectors.toSet()));
    }
}
