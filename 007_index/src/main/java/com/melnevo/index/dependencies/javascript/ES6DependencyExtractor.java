package com.melnevo.index.dependencies.javascript;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts dependencies from ECMAScript 6 modules
 *
 * Resolves calls to import modules based on the call type, then based on the path, and then
 * based on whether other modules have exports matching the specified type, and if that is not
 * successful, resolves the type based on overlaps of the import prefix and type names.
 *
 * To enable dependencies to third party modules, e.g. node imports, enable the {@code includeThirdPartyDependencies} setting.
 *
 * This also extracts dynamic dependencies from dynamic {@code import} statements like {@code import('module-identifier')}
 */
public class ES6DependencyExtractor extends ContextAwareJavascriptDependencyExtractor {
    // token pattern for a dynamic import statement, e.g. `import('module-identifier')`
    private static final TokenPattern DYNAMIC_IMPORT =
            new TokenPattern().sequence(ETokenType.IMPORT, ETokenType.LPAREN).group(0).
                    sequence(ETokenType.STRING_LITERAL).group(1).
                    sequence(ETokenType.RPAREN).group(0);

    public ES6DependencyExtractor(JavascriptDependencyExtractor extractorContext) {
        super(extractorContext);
    }

    /**
     * Extracts dependency names from ES6 imports, like import('module-identifier'), 'import {...}' etc.
     * Resolves dependencies based on the path and the kind of the import call.
     *
     * @param tokenElementInfo The {@link TokenElementInfo} to analyze.
     * @return A map of dependencies and their locations in the analyzed file. The keys are the Melnevo type names of the dependencies.
     * @see JavascriptDependencyExtractor#resolveStarDependency(String)
     * @see JavascriptDependencyExtractor#resolveSingleDependency(String, String)
     * @see JavascriptDependencyExtractor#resolveMemberDependencies(String, List)
     */
    @Override
    protected ListMap<String, ElementLocation> getDependenciesLocations(TokenElementInfo tokenElementInfo) {
        ListMap<String, ElementLocation> locations = new ListMap<>();

        // META entities are import statements; every other entity is searched for dynamic import
        // calls in its tokens.
        for (ShallowEntity entity : tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
            if (entity.getType() == EShallowEntityType.META) {
                extractDependenciesFromImportStatements(entity, tokenElementInfo, locations);
            } else {
                extractDependenciesFromDynamicImportStatement(entity, tokenElementInfo, locations);
            }
        }
        return locations;
    }

    private void extractDependenciesFromDynamicImportStatement(ShallowEntity entity, TokenElementInfo tokenElementInfo,
            ListMap<String, ElementLocation> locations) {
        // Group 0 covers import, ( and ), used for the location; group 1 is the quoted module
        // string, still including its quotes.
        List<TokenPatternMatch> dynamicImports = DYNAMIC_IMPORT.findAll(entity.includedTokens());
        for (TokenPatternMatch dynamicImport : dynamicImports) {
            String importedPath = dynamicImport.groupString(1);

            // A dynamic import loads a whole module, so it is resolved like a star import.
            extractorContext.resolveStarDependency(importedPath)
                    .forEach(typeName -> locations.add(typeName,
                            DependencyExtractorBase.createLocation(tokenElementInfo.getUniformPath(),
                                    dynamicImport.groupTokens(0))));
        }
    }

    private void extractDependenciesFromImportStatements(ShallowEntity entity, TokenElementInfo tokenElementInfo,
            ListMap<String, ElementLocation> locations) {
        // Subtypes not listed, such as triple slash directive imports, are ignored here and
        // handled by the TypeScript extraction.
        switch (entity.getSubtype()) {
            case "import":
                addImportStatementDependency(entity, tokenElementInfo, locations);
                break;
            case "star import":
                addStarImportStatementDependency(entity, tokenElementInfo, locations);
                break;
            case "default export import":
            case "object export import":
                addObjectOrDefaultExportImportStatementDependency(entity, tokenElementInfo, locations);
                break;
        }
    }

    private void addImportStatementDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
            ListMap<String, ElementLocation> locations) {
        // Guards the subList below, which starts at index 2; with exactly two tokens the subList
        // is empty.
        if (entity.ownStartTokens().size() < 2) {
            return;
        }

        // Starts after the first two start tokens, splits on commas and keeps the first token of
        // each part as the member name, so "a as b" yields a.
        List<String> allImportedTypes = TokenStreamUtils
                .split(entity.ownStartTokens()
                        .subList(2, entity.ownStartTokens().size()), ETokenType.COMMA)
                .stream()
                .map(tokens -> tokens.get(0).getText())
                .collect(Collectors.toList());

        // The entity name joins the imported names and the module string with the separator; the
        // part after it is the quoted import path.
        String[] parts = Objects.requireNonNull(entity.getName()).split(":#from#:");
        CCSMAssert.isFalse(parts.length < 2, "Expected import separator in entity name");
        String importString = parts[1].trim();

        TextRegionLocation dependencyLocation = JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo,
                entity);
        extractorContext.resolveMemberDependencies(importString, allImportedTypes)
                .forEach(fullTypeName -> locations.add(fullTypeName, dependencyLocation));
    }

    private void addStarImportStatementDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
            ListMap<String, ElementLocation> locations) {
        extractorContext.resolveStarDependency(entity.getName())
                .forEach(typeName ->
                        locations.add(typeName,
                                JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo,
                                        entity)));
    }

    private void addObjectOrDefaultExportImportStatementDependency(ShallowEntity entity,
            TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> locations) {
        String suffix;
        // Default and object export imports both resolve to one synthetic member, named
        // defaultExport or objectExport.
        if (entity.getSubtype().equals("default export import")) {
            suffix = "defaultExport";
        } else {
            suffix = "objectExport";
        }

        extractorContext.resolveSingleDependency(entity.getName(), suffix)
                .forEach(typeName ->
                        locations.add(typeName,
                                JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo,
                                        entity)));
    }
}
