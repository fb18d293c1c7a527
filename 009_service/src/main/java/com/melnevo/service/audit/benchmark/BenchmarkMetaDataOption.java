/*
 * Project option that stores benchmark metadata: the owning organization, the domain, and flags
 * for open source and quality control. Jackson maps each field under a fixed JSON name, and each
 * field carries a description for the option editor. getBenchmarkMetaData loads the stored option
 * for a project and returns it only when the organization or the domain is filled in. With
 * defaults, both strings are empty and both flags are false, so an untouched option yields an
 * empty result.
 */
package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Option class for storing meta data about a project */
@ExportToTypeScript
@Option(id = BenchmarkMetaDataOption.OPTION_ID, name = BenchmarkMetaDataOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.BENCHMARK_METADATA, visibilityFeatureToggle = EFeatureToggle.AUDIT_FEATURES)
@IndexValueClass(containedInBackup = true)
public class BenchmarkMetaDataOption implements IOption {
    /** ID of the option. */
    public static final String OPTION_ID = "benchmark.metadata";

    /** Name of the option. */
    public static final String OPTION_NAME = "Metadata for the project to be used in the benchmark";

    /** Version of this class for serialization */
    private static final long serialVersionUID = 1L;

    /** Organization owning/developing the project */
    @JsonProperty("organization")
    @OptionFieldDescription(name = "The name of the organization or company responsible for the development of this project")
    public String organization = "";

    /** Domain of the software developed for */
    @JsonProperty("domain")
    @OptionFieldDescription(name = "The name of the domain the software system and/or the organization or company " +
            "developing it belong to")
    public String domain = "";

    /** Whether the software is open source */
    @JsonProperty("openSource")
    @OptionFieldDescription(name = "The code in this project is open source")
    public boolean openSource = false;

    /** Whether a quality control process is in place */
    @JsonProperty("qualityControlled")
    @OptionFieldDescription(name = "The project is developed adhering to a Quality Control process.")
    public boolean qualityControlled = false;

    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
            throws StorageException {
        // Returns null for every input; no field combination is checked.
        return null;
    }

    /** Get the values of this option, or empty if neither organization nor domain is set */
    public static Optional<BenchmarkMetaDataOption> getBenchmarkMetaData(ProjectOptionIndex projectOptionIndex)
            throws StorageException {
        // The option is read from the project option index through the global registry, with null
        // passed as the default argument.
        BenchmarkMetaDataOption benchmarkMetaDataOption = ProjectOptionRegistry.getInstance().getOption(
                "<p>", BenchmarkMetaDataOption.OPTION_ID, null, BenchmarkMetaDataOption.class,
                projectOptionIndex);
        // A missing option is treated as an assertion failure rather than as an empty result.
        CCSMAssert.isNotNull(benchmarkMetaDataOption);

        // The boolean flags play no part in this decision: an option with organization "" and
        // domain "Finance" is returned, while one with both strings empty is not, even if
        // openSource is true.
        if (StringUtils.isEmpty(benchmarkMetaDataOption.organization) &&
                StringUtils.isEmpty(benchmarkMetaDataOption.domain)) {
            return Optional.empty();
        }
        return Optional.of(benchmarkMetaDataOption);
    }
}
