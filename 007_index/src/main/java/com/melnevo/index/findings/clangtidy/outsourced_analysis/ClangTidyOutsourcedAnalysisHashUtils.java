package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class to compute the {@link com.google.common.hash.HashCode}s of the inputs of outsourced ClangTidy analyses.
 */
public class ClangTidyOutsourcedAnalysisHashUtils {
    /**
     * The expected clang-tidy version as configured in our code base, included in every input hash.
     */
    private static final String CLANG_TIDY_VERSION = ClangTidySynchronizer.loadExpectedClangTidyVersion();

    private ClangTidyOutsourcedAnalysisHashUtils() {
    }

    /**
     * Computes a map of the uniform path -&gt; input hash code of each analysis subject. The hash code is computed based on
     * the included files, compiler arguments, selected checks, options and ClangTidy version.
     */
    public static @NonNull
    Map<String, HashCode> computeInputHashCodesForSubjectFiles(
            @NonNull ClangTidyOutsourcedAnalysisRequestParameters parameters
    ) {
        // Options are hashed in sorted key order, so the hash does not depend on map iteration
        // order. Compiler arguments are hashed in list order, so reordering them changes the hash.
        HashCode clangTidyOptionsHashCode = hashStringMap(parameters.clangTidyOptions());
        HashCode globalCompilerArgumentsHashCode = hashStringList(parameters.globalCompilerArguments());

        // hash the selected checks per language
        Map<ELanguage, HashCode> selectedChecksHashesPerLanguage =
                CollectionUtils.map(parameters.selectedChecksPerLanguage(), Function.identity(), ClangTidyOutsourcedAnalysisHashUtils::hashString);

        // Keyed by uniform path, so two subjects with the same path leave only the last computed
        // hash.
        Map<String, HashCode> inputHashes = new HashMap<>();
        for (
                ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation subjectInfo : parameters.analysisSubjectInfos()
        ) {
            HashCode inputHashForAnalysisSubject =
                    computeInputHashForAnalysisSubject(parameters, subjectInfo, selectedChecksHashesPerLanguage, clangTidyOptionsHashCode,
                            globalCompilerArgumentsHashCode);
            inputHashes.put(subjectInfo.uniformPath(), inputHashForAnalysisSubject);
        }

        return inputHashes;
    }

    /**
     * Computes the hash code for a file and all its dependencies, i.e. including the content hashes of the included files.
     *
     * @param analysisSubjectInformation Analysis subject, i.e. the file for which the hash code should be computed.
     * @param selectedChecksHashesPerLanguage Hashes of the names of the checks to run per language
     * @param clangTidyOptionsHashCode Hash code of the global ClangTidy options that will be used for the analysis
     * @return The hash code for the given file.
     */
    private static @NonNull HashCode computeInputHashForAnalysisSubject(
            @NonNull ClangTidyOutsourcedAnalysisRequestParameters parameters,
            ClangTidyOutsourcedAnalysisRequestParameters.@NonNull AnalysisSubjectInformation analysisSubjectInformation,
            @NonNull Map<ELanguage, HashCode> selectedChecksHashesPerLanguage, @NonNull HashCode clangTidyOptionsHashCode,
            @NonNull HashCode globalCompilerArgumentsHashCode) {
        // The order of the put calls below is part of the hash. Reordering them changes every
        // input hash and invalidates all previously stored results.
        Hasher subjectHasher = Hashing.murmur3_128().newHasher();

        // include version in hash to recompute hash codes if version changed
        subjectHasher.putBytes(CLANG_TIDY_VERSION.getBytes(StandardCharsets.UTF_8));

        // include full path to avoid collisions between files with the same name in different directories
        subjectHasher.putBytes(analysisSubjectInformation.uniformPath().getBytes(StandardCharsets.UTF_8));

        // include the actual content hash of the file
        String subjectContentHash = parameters.fileContentHashes().get(analysisSubjectInformation.uniformPath());
        // A subject without an entry in fileContentHashes throws a NullPointerException here.
        // Included files instead fall back to ensureNonNull.
        subjectHasher.putBytes(subjectContentHash.getBytes(StandardCharsets.UTF_8));

        ELanguage language = analysisSubjectInformation.language();
        // include language as enumeration index in hash to avoid collisions
        subjectHasher.putInt(language.ordinal());
        // incorporate the selected checks for the specific language into the hash
        HashCode selectedChecksHash = selectedChecksHashesPerLanguage.get(language);
        if (selectedChecksHash == null) {
            // Only a warning is logged; the hash is still computed with the one-byte placeholder
            // in place of the checks hash.
            LogManager.getLogger().warn("No checks selected for language " + language + " of file " + analysisSubjectInformation.uniformPath());
        }
        subjectHasher.putBytes(ensureNonNull(selectedChecksHash));

        // incorporate file content of all relevant included files into hash
        for (CppIncludeHandler.IncludeFile includedFileUniformPath : CollectionUtils.sort(analysisSubjectInformation.includedPaths(),
                Comparator.comparing(CppIncludeHandler.IncludeFile::uniformPath))) {
            // Includes are sorted by uniform path so that the hash does not depend on the
            // iteration order of the set. Both the path and its content hash are added.
            subjectHasher.putBytes(includedFileUniformPath.uniformPath().getBytes(StandardCharsets.UTF_8));
            // A null required include path is hashed as the string "0", so it cannot be told apart
            // from a real value of "0".
            subjectHasher.putBytes(ensureNonNull(includedFileUniformPath.requiredIncludePathForHeuristicInclude()).getBytes(StandardCharsets.UTF_8));
            // include the actual content hash of the file
            String contentHash = parameters.fileContentHashes().get(includedFileUniformPath.uniformPath());
            subjectHasher.putBytes(ensureNonNull(contentHash).getBytes(StandardCharsets.UTF_8));
        }

        // incorporate ClangTidy options into hash
        subjectHasher.putBytes(clangTidyOptionsHashCode.asBytes());

        // incorporate global compiler arguments into hash
        subjectHasher.putBytes(globalCompilerArgumentsHashCode.asBytes());

        return subjectHasher.hash();
    }

    private static String ensureNonNull(String value) {
        if (value == null) {
            // Placeholder used when a value is missing. A real value of "0" produces the same
            // hash.
            return "0";
        }
        return value;
    }

    private static byte[] ensureNonNull(HashCode hashCode) {
        if (hashCode == null) {
            // A missing checks hash contributes a single zero byte instead of the 16 bytes of a
            // murmur3_128 hash.
            return new byte[]{0};
        }
        return hashCode.asBytes();
    }

    private static HashCode hashString(String value) {
        return Hashing.murmur3_128().hashBytes(StringUtils.stringToBytes(value));
    }

    private static HashCode hashStringList(List<String> strings) {
        Hasher hasher = Hashing.murmur3_128().newHasher();
        // The entries are written without a separator, so ["ab","c"] and ["a","bc"] give the same
        // hash.
        for (String entry : strings) {
            hasher.putBytes(StringUtils.stringToBytes(entry));
        }
        return hasher.hash();
    }

    private static HashCode hashStringMap(Map<String, String> stringMap) {
        Hasher hasher = Hashing.murmur3_128().newHasher();
        // Entries are sorted by key for a deterministic result. Keys and values are concatenated
        // without separators, so shifting characters between them can collide.
        for (Map.Entry<String, String> entry : stringMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            hasher.putBytes(StringUtils.stringToBytes(entry.getKey()));
            hasher.putBytes(StringUtils.stringToBytes(entry.getValue()));
        }
        return hasher.hash();
    }

    /**
     * Generates the content hash for a file, used for incremental analysis.
     */
    public static String generateClangTidyFileContentHash(BasicTokenElementInfo basicTokenElementInfo) {
        String uniformPath = basicTokenElementInfo.getUniformPath();
        String textContent = basicTokenElementInfo.getText();
        return generateClangTidyFileContentHash(uniformPath, textContent);
    }

    /**
     * Generates the content hash for a file, used for incremental analysis.
     */
    public static @NonNull String generateClangTidyFileContentHash(String uniformPath, String textContent) {
        // The path and the text are concatenated directly, so the hash changes when a file is
        // moved even if its content stays the same.
        return Hashing.murmur3_128().hashBytes(StringUtils.stringToBytes(uniformPath + textContent)).toString();
    }
}
