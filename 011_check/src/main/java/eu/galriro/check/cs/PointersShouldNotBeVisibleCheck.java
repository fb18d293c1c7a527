/*
 * Reports fields of type System.IntPtr or System.UIntPtr that are public or protected and not
 * readonly. execute walks the direct children of every TYPE entity and filters ATTRIBUTE children
 * by their modifier tokens. processEntity then resolves the field's type through the filtered
 * type-resolution view. It stores at most one finding per field entity, so both type resolution
 * and the syntax tree are required parameters.
 */
package eu.galriro.check.cs;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Attributes of type IntPtr or UIntPtr should not have public or protected visibility, unless immutable (readonly).
 */
@Check(id = "cqse-pointers-should-not-be-visible", languages = {
		ELanguage.CS}, parameters = {ECheckParameter.TYPE_RESOLUTION, ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class PointersShouldNotBeVisibleCheck extends CheckImplementationBase {

	/** Illegal Type names */
	private static final Set<String> POINTER_TYPE_NAMES = CollectionUtils.asHashSet(
			"System.IntPtr",
			"System.UIntPtr"
	);

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			for (ShallowEntity child : type.getChildren()) {
				// Either modifier is enough, so `protected internal IntPtr p;` passes, while
				// `public readonly IntPtr p;` is excluded by the READONLY test.
				if (child.getType() == EShallowEntityType.ATTRIBUTE
						&& TokenStreamUtils.containsAny(child.ownStartTokens(), PUBLIC, PROTECTED)
						&& !TokenStreamUtils.contains(child.ownStartTokens(), READONLY)) {
					processEntity(child);
				}
			}
		}
	}

	/**
	 * Processes the given attribute: If its name refers to a symbol,
	 * which corresponds to an illegal type name, a finding is generated
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// A declaration can name several variables.
		List<IToken> fieldNames = LanguageFeatureParser.CS.getVariableNamesFromTokens(entity.ownStartTokens());
		if (fieldNames.isEmpty()) {
			// Without a parsed variable name there is nothing to look up.
			return;
		}

		// get the type name for this attribute
		ScopedTypeLookup typeLookup = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(entity);
		// Any one name is enough, because all declarators of a C# field declaration share one
		// type.
		String fieldName = CollectionUtils.getAny(fieldNames).getText();
		if (!typeLookup.containsVariable(fieldName)) {
			// Names the lookup does not know are skipped silently, not reported.
			return;
		}

		for(String illegalTypeName : POINTER_TYPE_NAMES) {
			// Comparison uses the fully qualified name, and the first matching pointer type is
			// named in the message.
			if (typeLookup.hasFullyQualifiedTypeName(fieldName, illegalTypeName)) {
				buildFinding(
						"Fields of type `" + illegalTypeName + "` should not be `public` or `protected` without being `readonly`",
						buildLocation().forEntity(entity)
				).createAndStore();
				// A field has only one type, so the search stops after the first finding.
				return;
			}
		}
	}

}
