package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;

/**
 * Base class for type extractors based on shallow entities. Offers basic logic
 * for extracting shallow entities from code.
 */
public abstract class ShallowEntityTypeExtractorBase extends TypeExtractorBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		// Only top-level entities are parsed; nested types must be handled by subclasses from
		// these entities.
		List<ShallowEntity> entities = ShallowParserUtils.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(content, language, uniformPath));
		// Subclasses see the entities only, not the path or the language.
		return extractTypes(entities);
	}

	/** Extracts types from the given entities */
	protected abstract List<Type> extractTypes(List<ShallowEntity> entities);

}
