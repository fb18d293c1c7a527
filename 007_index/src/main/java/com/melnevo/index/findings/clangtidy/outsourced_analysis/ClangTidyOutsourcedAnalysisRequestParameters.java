package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.CppIncludeHandler;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * ClangTidy-specific parameters of an outsourced analysis request.
 */
@IndexValueClass
public record ClangTidyOutsourcedAnalysisRequestParameters(
        /** Compiler arguments used for all subject files */
        @JsonProperty(GLOBAL_COMPILER_ARGUMENTS_PARAMETER_NAME) @NonNull List<String> globalCompilerArguments,

        /** The clang-tidy checks that are configured to be active (<code>-*,...,"active check name"</code>) per language */
        @JsonProperty(SELECTED_CHECKS_PARAMETER_NAME) @NonNull Map<ELanguage, String> selectedChecksPerLanguage,

        /** The clang-tidy options that are configured to be added to the option -config */
        @JsonProperty(CLANG_TIDY_OPTIONS_PARAMETER_NAME) @NonNull Map<String, String> clangTidyOptions,

        /** The files to analyze */
        @JsonProperty(CLANG_TIDY_SUBJECTS_PARAMETER_NAME) @NonNull List<AnalysisSubjectInformation> analysisSubjectInfos,

        /** The content hashes of all subject files and all included files, keys are the uniform paths */
        @JsonProperty(FILE_CONTENT_HASHES_PARAMETER_NAME) @NonNull Map<String, String> fileContentHashes
) implements Serializable {

    /**
     * These names are the JSON wire keys and may differ from the component names, for example
     * fileContentHashes is serialized as "fileInfos". Renaming a key breaks requests that are
     * already serialized.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SELECTED_CHECKS_PARAMETER_NAME = "selectedChecks";
    private static final String CLANG_TIDY_OPTIONS_PARAMETER_NAME = "clangTidyOptions";

    /**
     * Serialized as "fileInfos" although the map holds plain content-hash strings keyed by uniform
     * path.
     */
    private static final String FILE_CONTENT_HASHES_PARAMETER_NAME = "fileInfos";

    private static final String GLOBAL_COMPILER_ARGUMENTS_PARAMETER_NAME = "globalCompilerArguments";

    private static final String CLANG_TIDY_SUBJECTS_PARAMETER_NAME = "subjectPaths";


    /**
     * Compact canonical constructor used by Jackson. It does no validation, so consistency has to
     * be checked separately through verifyConsistency.
     */
    @JsonCreator
    public ClangTidyOutsourcedAnalysisRequestParameters {
    }

    /**
     * Checks that checks are selected for every language of the analysis subjects. Returns <code>true</code> if this is
     * the case.
     */
    public boolean verifyConsistency() {
        // A language whose selected-check string is empty counts as having no checks selected, the
        // same as a language with no entry at all.
        Set<ELanguage> languages = analysisSubjectInfos().stream().map(AnalysisSubjectInformation::language).collect(Collectors.toSet());
        Set<ELanguage> languagesWithNonEmptySelectedChecks = selectedChecksPerLanguage().entrySet().stream()
                .filter(entry -> !entry.getValue().isEmpty()).map(Map.Entry::getKey).collect(Collectors.toSet());
        HashSet<ELanguage> difference = CollectionUtils.differenceSet(languages, languagesWithNonEmptySelectedChecks);

        // Returns false and logs the missing languages instead of throwing; the caller decides how
        // to handle it.
        if (!difference.isEmpty()) {
            LOGGER.error("No checks selected for languages " + difference);
            return false;
        }

        return true;
    }

    @JsonProperty(GLOBAL_COMPILER_ARGUMENTS_PARAMETER_NAME)
    public @NonNull List<String> globalCompilerArguments() {
        return globalCompilerArguments;
    }

    @JsonProperty(SELECTED_CHECKS_PARAMETER_NAME)
    public @NonNull Map<ELanguage, String> selectedChecksPerLanguage() {
        return selectedChecksPerLanguage;
    }

    @JsonProperty(CLANG_TIDY_OPTIONS_PARAMETER_NAME)
    public @NonNull Map<String, String> clangTidyOptions() {
        return clangTidyOptions;
    }

    @JsonProperty(CLANG_TIDY_SUBJECTS_PARAMETER_NAME)
    public @NonNull List<AnalysisSubjectInformation> analysisSubjectInfos() {
        return analysisSubjectInfos;
    }

    @JsonProperty(FILE_CONTENT_HASHES_PARAMETER_NAME)
    public @NonNull Map<String, String> fileContentHashes() {
        return fileContentHashes;
    }

    /**
     * Information about a single subject file of ClangTidy outsourced analyses.
     */
    @IndexValueClass
    public record AnalysisSubjectInformation(
            /** uniform path of the analysis subject file */
            @JsonProperty(UNIFORM_PATH_PARAMETER) @NonNull String uniformPath,

            /** The <code>ELanguage</code> of the subject file. */
            @JsonProperty(LANGUAGE_PARAMETER) @NonNull ELanguage language,

            /** The transitively included files relevant for the analysis of the subject file */
            @JsonProperty(CLANG_TIDY_INCLUDED_PATHS_PARAMETER_NAME) @NonNull Set<CppIncludeHandler.IncludeFile> includedPaths,

            /** Local compile flags for the subject file */
            @JsonProperty(LOCAL_COMPILER_ARGUMENTS_PARAMETER_NAME) @NonNull List<String> localCompilerArguments
    ) implements Serializable {

        private static final String UNIFORM_PATH_PARAMETER = "uniformPath";
        private static final String LANGUAGE_PARAMETER = "language";

        /**
         * Serialized as "relevantIncludedPaths", which differs from the component name
         * includedPaths.
         */
        private static final String CLANG_TIDY_INCLUDED_PATHS_PARAMETER_NAME = "relevantIncludedPaths";
        private static final String LOCAL_COMPILER_ARGUMENTS_PARAMETER_NAME = "localCompilerArguments";

        @JsonCreator
        public AnalysisSubjectInformation {
        }

        @JsonProperty(UNIFORM_PATH_PARAMETER)
        public @NonNull String uniformPath() {
            return uniformPath;
        }

        @JsonProperty(LANGUAGE_PARAMETER)
        public @NonNull ELanguage language() {
            return language;
        }

        @JsonProperty(CLANG_TIDY_INCLUDED_PATHS_PARAMETER_NAME)
        public @NonNull Set<CppIncludeHandler.IncludeFile> includedPaths() {
            return includedPaths;
        }

        @JsonProperty(LOCAL_COMPILER_ARGUMENTS_PARAMETER_NAME)
        public @NonNull List<String> localCompilerArguments() {
            return localCompilerArguments;
        }
    }

}
