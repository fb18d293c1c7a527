package com.melnevo.index.dependencies.javascript;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.javascript.CommonJSDependencyUtils;
import eu.galriro.check.framework.util.javascript.ES6DependencyUtils;
import eu.galriro.check.framework.util.javascript.JavascriptDependencyUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;

/** Extractor for ECMAScript 6 (ES6) and ECMAScript (ES5) modules. */
public class JavascriptTypeExtractor extends TypeExtractorBase {

	/**
	 * Extracts modules defined in ECMAScript 6 files, as well as CommonJS files.
	 * Also extracts the default export, as well as the names of the objects export.
     *
	 * @return A list of {@link Type} of the {@link <a href="https://en.wikipedia.org/wiki/JavaScript_syntax#Modules">module prototypes</a>} represented by analyzed file.
	 */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		List<IToken> tokens = ScannerUtils.getTokens(content, language, uniformPath);

		// Only top-level entities are parsed, so exports nested in functions are not seen.
		List<ShallowEntity> entities = ShallowParserUtils.createParser(language).parseTopLevel(tokens);
		// A set, because the ES6 and CommonJS utilities may report the same exported name.
		Set<String> extractedTypeNames = new HashSet<>();

		String fileTypePrefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(uniformPath);
		// Every file yields at least its own file type, which star imports of this file resolve
		// to.
		extractedTypeNames.add(JavascriptDependencyUtils.createFileType(fileTypePrefix));

		extractedTypeNames.addAll(ES6DependencyUtils.extractExportedTypes(entities, uniformPath));
		extractedTypeNames.addAll(CommonJSDependencyUtils.extractExportedTypeNames(entities, uniformPath));

		// Set iteration order is unspecified, so the order of the returned types is not stable.
		return new ArrayList<>(toTypes(extractedTypeNames));
	}
}
