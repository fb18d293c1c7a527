/*
 * Collects, for one C or C++ file, the header and method types it depends on, each with the text
 * regions where it occurs. extractDependencies first fills the shared dependencies map from the
 * preprocessor expansions recorded for the file. It then adds method declarations from the
 * entities that keep preprocessor tokens. When the setting asks for it, a third pass reads the raw
 * tokens and entities, which also reach code the preprocessor left out. Every candidate passes
 * through addDependency, which keeps it only when third-party dependencies are included or the
 * type is known, and the per-key location sets are returned under the file's uniform path.
 */
package com.melnevo.index.dependencies.cpp;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts (header) file includes and method dependencies found in C/C++ code.
 */
public class CppDependencyExtractor extends DependencyExtractorBase {

    /** Languages supported by this extractor. */
    public static final EnumSet<ELanguage> ACCEPTED_LANGUAGES = LanguageGroups.C_AND_CPP;

    /** The dependencies found in this element. */
    private final SetMap<String, ElementLocation> dependencies = new SetMap<>();

    @Override
    protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws SolmeRioException {
        // All passes add to the shared dependencies map; the raw pass is optional because it also
        // reads code the preprocessor excluded.
        extractDependenciesForPreprocessedIncludeDirectives(tokenElementInfo);
        extractMethodDependencies(tokenElementInfo);
        if (settings.findCppDependenciesInExcludedCode) {
            extractDependenciesFromNonPreprocessedCode(tokenElementInfo);
        }

        // Copies each key's location set into a ListMap, the form TypeDependencies is given here.
        ListMap<String, ElementLocation> dependenciesListMap = new ListMap<>();
        for (Map.Entry<String, Set<ElementLocation>> entry : dependencies.entrySet()) {
            dependenciesListMap.addAll(entry.getKey(), entry.getValue());
        }
        return Collections.singletonList(new TypeDependencies(uniformPath, dependenciesListMap));
    }

    /**
     * Extracts dependencies from the raw, not preprocessed code: the include directives found in the raw tokens and
     * the completed methods of the raw shallow entities. This also covers code excluded by the preprocessor.
     */
    private void extractDependenciesFromNonPreprocessedCode(TokenElementInfo tokenElementInfo)
            throws StorageException {
        // Only a single path is requested, so the first command is the one for this file
        CompilationCommand compilationCommand =
                dependencyExtractionIndexes.compileCommandIndex.getCommands(Collections.singletonList(tokenElementInfo.getUniformPath()))
                        .get(0);

        // The tokens of the whole file are read from the first raw root entity, so an empty list
        // makes get(0) fail.
        List<ShallowEntity> dirtyRootEntities = tokenElementInfo.getRawShallowEntities();
        List<IToken> dirtyTokens = dirtyRootEntities.get(0).getAllTokensOfFile();

        // First, traverse all include directives.
        for (IToken dirtyToken : dirtyTokens) {
            // Each include directive gets a location spanning only that token; its target is
            // resolved with the compilation command's search paths when there is a command.
            if (CPreprocessor.isIncludeDirectiveToken(dirtyToken)) {
                IncludeDirective.createFromTokens(Collections.singletonList(dirtyToken))
                        .forEach(includeDirective -> addHeaderInclude(
                                includeDirective,
                                createLocation(dirtyToken),
                                compilationCommand
                        ));
            }
        }

        // Second, traverse all methods of the raw code.
        List<ShallowEntity> methodEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
                dirtyRootEntities,
                EnumSet.of(EShallowEntityType.METHOD)
        );

        // Only completed method entities are considered.
        methodEntities.removeIf(Predicate.not(ShallowEntity::isCompleted));

        // Unlike extractMethodDependencies, this pass has already dropped incomplete method
        // entities; both then apply the same declaration and pure-virtual filter.
        for (ShallowEntity entity : methodEntities) {
            extractDependencyFromMethodEntity(entity);
        }
    }

    /**
     * Adds header dependencies from the preprocessor expansions of this file. Include replacements are added as
     * resolved header types. Other replacements that cover exactly one original token are added as unresolved header
     * types, if that token is an include directive.
     */
    private void extractDependenciesForPreprocessedIncludeDirectives(TokenElementInfo tokenElementInfo)
            throws StorageException {
        // Each expansion names the range of original tokens it replaced.
        List<PreprocessorTokenReplacement> tokenReplacements =
                dependencyExtractionIndexes.preprocessorExpansionsIndex.getExpansionsForUniformPath(tokenElementInfo.getUniformPath());
        for (PreprocessorTokenReplacement tokenReplacement : tokenReplacements) {
            // An include replacement already carries the uniform path the preprocessor resolved,
            // so its header type is resolved and its location covers all replaced tokens.
            if (tokenReplacement instanceof PreprocessorIncludeTokenReplacement) {
                PreprocessorIncludeTokenReplacement includeReplacement =
                        (PreprocessorIncludeTokenReplacement) tokenReplacement;
                addResolvedHeaderDependency(
                        includeReplacement,

                        includeReplacement.buildLocationForReplacedTokens(tokenElementInfo.getTokens(),
                                tokenElementInfo.getUniformPath())
                );
                continue;
            }
            // Only a replacement of exactly one original token can be a plain include directive
            if (tokenReplacement.originalTokensEndIndex - tokenReplacement.originalTokensStartIndex == 1) {
                // The replaced token's index refers to the token list of tokenElementInfo.
                IToken startToken = tokenElementInfo.getTokens().get(tokenReplacement.originalTokensStartIndex);
                // A token that is not an include directive yields an empty Optional and is
                // skipped.
                IncludeDirective includeDirective =
                        IncludeDirective.createFromToken(startToken).orElse(null);
                if (includeDirective == null) {
                    continue;
                }

                String uniformPath = tokenElementInfo.getUniformPath();
                // The region spans the token's text. The start line is the token's line number
                // plus one, and the end line adds the line count of the token's text to the
                // token's line number.
                TextRegionLocation location = new TextRegionLocation(uniformPath,
                        startToken.getOffset(),
                        startToken.getOffset() + startToken.getText().length(),
                        startToken.getLineNumber() + 1,
                        startToken.getLineNumber() + StringUtils.countLines(startToken.getText()));

                // This replacement carries no resolved path, so the header type is built from the
                // path as written in the directive.
                addUnresolvedHeaderDependency(includeDirective, location);
            }
        }
    }

    private void addResolvedHeaderDependency(
            PreprocessorIncludeTokenReplacement includeReplacement,
            TextRegionLocation location
    ) {
        String resolvedUniformPath = includeReplacement.uniformPathOfIncludedFile;
        // Built from the included file's uniform path and the case-sensitivity setting.
        String resolvedHeaderType = CppTypeExtractor.getResolvedHeaderType(resolvedUniformPath,
                settings.performCaseSensitiveHeaderResolution);
        addDependency(resolvedHeaderType, location);
    }

    private void addUnresolvedHeaderDependency(
            IncludeDirective includeDirective,
            TextRegionLocation location
    ) {
        String includedFilePath = cleanupIncludedFilePath(includeDirective.getIncludedFilePath());
        String unresolvedHeaderType = CppTypeExtractor.getUnresolvedHeaderType(
                includedFilePath,
                settings.performCaseSensitiveHeaderResolution
        );
        addDependency(unresolvedHeaderType, location);
    }

    /**
     * We use the {@link TokenElementInfo#getShallowEntitiesWithPreprocessorTokens()} as those contain preprocessor
     * tokens in their scope.
     */
    private void extractMethodDependencies(TokenElementInfo tokenElementInfo) {
        List<ShallowEntity> rootEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
        for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(rootEntities,
                EnumSet.of(EShallowEntityType.METHOD))) {
            // Every method entity is passed on here, completed or not;
            // extractDependencyFromMethodEntity does the filtering.
            extractDependencyFromMethodEntity(entity);
        }
    }

    /**
     * Adds a dependency to the method type of the given entity, if it is a method declaration that is not pure
     * virtual and has a method name.
     */
    private void extractDependencyFromMethodEntity(ShallowEntity entity) {
        if (!isMethodDeclaration(entity) || isPureVirtual(entity)) {
            return;
        }

        // getMethodName qualifies the name with the enclosing type and module names and returns
        // null when one of them is unnamed; in that case nothing is recorded.
        String methodName = CppDependencyUtils.getMethodName(entity);
        if (methodName == null) {
            return;
        }
        addDependency(CppTypeExtractor.getMethodType(methodName), createLocation(entity));
    }

    private static boolean isMethodDeclaration(ShallowEntity entity) {
        // Any subtype whose text ends in 'declaration' qualifies.
        return entity.getSubtype().endsWith("declaration");
    }

    private static boolean isPureVirtual(ShallowEntity method) {
        // Example: 'virtual void f() = 0;' scans as virtual, void, f, (, ), =, 0, ; giving length
        // 8, with '=' at index 5 and '0' at index 6, so it is pure virtual. Three or fewer tokens
        // never are.
        List<IToken> tokens = method.includedTokens();
        int length = tokens.size();

        // Should be followed by '= 0'
        return length > 3 && tokens.get(length - 3)
                .getType() == ETokenType.EQ && tokens.get(length - 2).getText().equals("0");
    }

    /** Creates a single location for the tokens of the given entity. */
    private TextRegionLocation createLocation(ShallowEntity entity) {
        return createLocation(uniformPath, entity.includedTokens());
    }

    private TextRegionLocation createLocation(IToken token) {
        return createLocation(uniformPath, Collections.singletonList(token));
    }

    /**
     * Adds the given dependency with the given location, if third-party dependencies are included or the dependency
     * is a known type.
     */
    private void addDependency(String dependency, TextRegionLocation location) {
        // Unknown types are dropped unless includeThirdPartyDependencies is set; accepted ones
        // join the location set of their key.
        if (settings.includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(dependency)) {
            this.dependencies.add(dependency, location);
        }
    }

    private void addHeaderInclude(
            IncludeDirective includeDirective,
            TextRegionLocation location,
            @Nullable CompilationCommand compilationCommand
    ) {
        // With a null compilationCommand the target is the unresolved header type.
        String dependencyTarget = getDependenciesWithBuildSystemInfos(
                includeDirective,
                compilationCommand
        );

        addDependency(dependencyTarget, location);
    }

    private static @NonNull String cleanupIncludedFilePath(String includedFilePath) {
        // Clean-Up included path, making it uniform and removing leading "../" segments
        String cleanIncludedFilePath =
                FileSystemUtils.normalizeSeparatorsPlatformIndependently(includedFilePath);
        cleanIncludedFilePath = UniformPathUtils.cleanPath(cleanIncludedFilePath);
        // Strips any number of leading '../' segments, so '../../inc/a.h' becomes 'inc/a.h'; a
        // '..' later in the path is untouched by this step.
        cleanIncludedFilePath = cleanIncludedFilePath.replaceFirst("^(\\.\\./)*", "");
        return cleanIncludedFilePath;
    }

    private String getDependenciesWithBuildSystemInfos(
            IncludeDirective includeDirective,
            @Nullable CompilationCommand compilationCommand
    ) {
        // Computed first, so each failed resolution step below returns the same unresolved type of
        // the cleaned written path.
        String fallbackDependencyTarget = CppTypeExtractor.getUnresolvedHeaderType(
                cleanupIncludedFilePath(includeDirective.getIncludedFilePath()),
                settings.performCaseSensitiveHeaderResolution
        );
        if (compilationCommand == null) {
            return fallbackDependencyTarget;
        }

        // fileIncludeLookup must be set whenever a compilation command exists, or requireNonNull
        // throws. The lookup searches the command's resolved include paths for the directive, as
        // seen from this file.
        Optional<String> resolvedIncludeUniformPath =
                Objects.requireNonNull(dependencyExtractionIndexes.fileIncludeLookup)
                        .resolveIncludeToUniformPathWithCStandardLookup(
                                includeDirective,
                                uniformPath,
                                compilationCommand.getIncludePathDetail().getResolvedIncludeSearchPaths(),
                                settings.performCaseSensitiveHeaderResolution
                        );

        // The header was not found in any search path.
        if (resolvedIncludeUniformPath.isEmpty()) {
            return fallbackDependencyTarget;
        }

        String potentialType = CppTypeExtractor.getResolvedHeaderType(
                resolvedIncludeUniformPath.get(),
                settings.performCaseSensitiveHeaderResolution
        );
        // A resolved header is used only if it is a known type; otherwise the unresolved type is
        // returned, so each directive yields exactly one target.
        if (typeLookupEnvironment.isKnownType(potentialType)) {
            return potentialType;
        }

        return fallbackDependencyTarget;
    }

}
