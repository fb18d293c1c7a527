package eu.galriro.check.framework.preprocessor.c;

import java.util.List;

/**
 * A macro provider without any macros.
 */
public class EmptyMacroProvider implements IMacroProvider {

	/** {@inheritDoc} */
	@Override
	public List<MacroDefinition> getAllDefines() {
		return List.of();
	}
}
