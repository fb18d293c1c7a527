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
 * Collects ES6 import dependencies and resolves them through the shared JavaScript extractor
 * context.
 */
public class ES6DependencyExtractor extends ContextAwareJavascriptDependencyExtractor {

	/**
	 * Group 0 is "import(" plus ")" and is used as the location. Group 1 is the string literal and
	 * is used as the imported path.
	 */
	private static final TokenPattern DYNAMIC_IMPORT = new TokenPattern().sequence(ETokenType.IMPORT, ETokenType.LPAREN)
			.group(0).sequence(ETokenType.STRING_LITERAL).group(1).sequence(ETokenType.RPAREN).group(0);

	public ES6DependencyExtractor(JavascriptDependencyExtractor extractorContext) {
		super(extractorContext);
	}

	@Override
	protected ListMap<String, ElementLocation> getDependenciesLocations(TokenElementInfo tokenElementInfo) {
		ListMap<String, ElementLocation> locations = new ListMap<>();

		// Static imports are parsed as META entities. Any other entity is searched for dynamic
		// import calls anywhere in its tokens.
		for (ShallowEntity entity : tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (entity.getType() == EShallowEntityType.META) {
				extractDependenciesFromImportStatements(entity, tokenElementInfo, locations);
			} else {
				extractDependenciesFromDynamicImportStatement(entity, tokenElementInfo, locations);
			}
		}

		return locations;
	}

	/**
	 * Extracts dependencies from dynamic imports. Whenever dynamic imports are
	 * found, they will be matched against known entities that are available inside
	 * the given imported path. For example, assuming the dynamic import
	 * <code>const z = await import('./foo');</code> is found, we will look for all
	 * entries (like classes, interfaces, enums ...) which are available in the
	 * <code>foo.js</code> file.
	 */
	private void extractDependenciesFromDynamicImportStatement(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> locations) {
		List<TokenPatternMatch> dynamicImports = DYNAMIC_IMPORT.findAll(entity.includedTokens());

		for (TokenPatternMatch dynamicImport : dynamicImports) {
			// The literal is handed over with its token text, and resolveStarDependency gets it as
			// it is.
			String importedPath = dynamicImport.groupString(1);
			extractorContext.resolveStarDependency(importedPath)
					.forEach(typeName -> locations.add(typeName, DependencyExtractorBase.createLocation(
							tokenElementInfo.getUniformPath(), dynamicImport.groupTokens(0))));
		}
	}

	/**
	 * Extracts dependencies from the given import statement entity.
	 */
	private void extractDependenciesFromImportStatements(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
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
		case "re-export":
			addReExportDependency(entity, tokenElementInfo, locations);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the dependencies of the given import statement to all required imported
	 * types.
	 */
	private void addImportStatementDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		// Fewer than two start tokens means no name list can follow, so nothing is recorded.
		if (entity.ownStartTokens().size() < 2) {
			// for invalid syntax, do nothing
			return;
		}

		// Tokens from index 2 onward are split at commas, and only the first token of each part is
		// kept as the imported name, so any alias after it is ignored.
		List<String> allImportedTypes = TokenStreamUtils
				.split(entity.ownStartTokens().subList(2, entity.ownStartTokens().size()), ETokenType.COMMA).stream()
				.map(tokens -> tokens.get(0).getText()).collect(Collectors.toList());

		// The entity name is expected to have the form "<names>:#from#:<module>". If the separator
		// is missing, the assertion fails.
		String[] parts = Objects.requireNonNull(entity.getName()).split(":#from#:");
		CCSMAssert.isFalse(parts.length < 2, "Expected import separator in entity name");
		String importString = parts[1].trim();

		TextRegionLocation dependencyLocation = JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo,
				entity);

		extractorContext.resolveMemberDependencies(importString, allImportedTypes)
				.forEach(fullTypeName -> locations.add(fullTypeName, dependencyLocation));
	}

	/**
	 * Adds the dependencies of the given star import statement to all required
	 * imported types.
	 */
	private void addStarImportStatementDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		extractorContext.resolveStarDependency(entity.getName())
				.forEach(typeName -> locations.add(typeName,
						JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo, entity)));
	}

	/**
	 * Adds the dependencies of the given re export statement to all required
	 * imported types.
	 */
	private void addReExportDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		extractorContext.resolveStarDependency(entity.getName())
				.forEach(typeName -> locations.add(typeName,
						JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo, entity)));
	}

	/**
	 * Adds the dependency to the type exported as default or object exported of the
	 * given statement.
	 */
	private void addObjectOrDefaultExportImportStatementDependency(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> locations) {
		// append a suffix to the file export path in order to match against the
		// TypeExports table
		String suffix;
		// The suffix has to match the keys under which exports were recorded, so renaming either
		// subtype string breaks resolution.
		if (entity.getSubtype().equals("default export import")) {
			suffix = "defaultExport";
		} else {
			suffix = "objectExport";
		}

		extractorContext.resolveSingleDependency(entity.getName(), suffix)
				.forEach(typeName -> locations.add(typeName,
						JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo, entity)));
	}
}
