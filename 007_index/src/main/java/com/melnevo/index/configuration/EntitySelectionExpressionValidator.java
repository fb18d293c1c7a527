/*
 * Rejects an option value that EntitySelectionExpressionParser cannot parse and reports it as a
 * configuration error. A parsable value passes silently, and the parse result is discarded.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionExpressionParser;

/**
 * Validator that checks if the inserted entity selection expression is correctly parsable with
 * {@link EntitySelectionExpressionParser}.
 */
public class EntitySelectionExpressionValidator implements ConfigExposed.IOptionValueValidator {
    @Override
    public void validate(String value) throws ProjectConfigurationException {
        try {
            EntitySelectionExpressionParser.parse(value);
        } catch (ShallowParserException e) {
            // The parser's message follows a fixed prefix, and the parser exception is kept as the
            // cause.
            throw new ProjectConfigurationException("Invalid entity selection expression: " + e.getMessage(), e);
        }
    }
}
