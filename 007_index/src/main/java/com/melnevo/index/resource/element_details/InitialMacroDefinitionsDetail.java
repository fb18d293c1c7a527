package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;

import java.util.List;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the initial macro definitions of a source file.
 */
@ExportToTypeScript
@IndexValueClass
public class InitialMacroDefinitionsDetail extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/** The macro definitions. */
	@JsonProperty("definitions")
	public final List<MacroDefinition> definitions;

	/**
	 * Creates an {@link InitialMacroDefinitionsDetail} with the given {@link MacroDefinition}s.
	 */
	public InitialMacroDefinitionsDetail(List<MacroDefinition> macroDefinitions) {
		// The list is stored as given; the filter methods below read it on every call.
		this.definitions = macroDefinitions;
	}

	/** Returns all definitions of object macros. */
	public List<MacroDefinition> getObjectMacroDefinitions() {
		// Returns a new filtered list each call, so its order follows the stored definitions.
		return CollectionUtils.filter(definitions, definition -> !definition.isFunctionMacro);
	}

	/** Returns all definitions of function macros. */
	public List<MacroDefinition> getFunctionMacroDefinitions() {
		return CollectionUtils.filter(definitions, definition -> definition.isFunctionMacro);
	}
}
