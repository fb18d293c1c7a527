package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A declared variable (local variable, parameter, attribute or field symbol) with its declared
 * type, the modifier tokens of its declaration and the entity declaring it. Variables are
 * compared by identity: two declarations of the same name are different variables.
 */
public class TypedVariable {

	/** The type name used if the declaration does not state a recognizable type. */
	public static final String UNKNOWN_TYPE = "<unknown type>";

	/** The name of the variable. */
	private final String variableName;

	/** The declared type as written (without the variable name). */
	private final String typeName;

	/** The modifier tokens of the declaration, in source order. */
	private final List<IToken> modifiers;

	/** The entity declaring the variable. */
	private final ShallowEntity declaringEntity;

	/**
	 * Constructor. A type name of null stands for an unknown type ({@link #UNKNOWN_TYPE}).
	 */
	public TypedVariable(String variableName, @Nullable String typeName, List<IToken> modifiers,
			ShallowEntity declaringEntity) {
		this.variableName = variableName;
		this.typeName = typeName == null ? UNKNOWN_TYPE : typeName;
		this.modifiers = List.copyOf(modifiers);
		this.declaringEntity = declaringEntity;
	}

	/** Returns the name of the variable. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the declared type as written, or {@link #UNKNOWN_TYPE}. */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * Returns the declared type without generic (template) arguments, e.g. "Map" for
	 * "Map<String, Integer>", "byte[]" for "byte[]" and "NSArray *" for "NSArray<NSString *> *".
	 */
	public String getTypeNameWithoutGenericTypeParameter() {
		StringBuilder result = new StringBuilder();
		int depth = 0;
		for (char character : typeName.toCharArray()) {
			if (character == '<' && !typeName.equals(UNKNOWN_TYPE)) {
				depth++;
			} else if (character == '>' && depth > 0) {
				depth--;
			} else if (depth == 0) {
				result.append(character);
			}
		}
		return result.toString().replaceAll("\\s+", " ").trim();
	}

	/** Returns the modifier tokens of the declaration (e.g. "final" or ABAP's "IMPORTING"). */
	public List<IToken> getModifiers() {
		return modifiers;
	}

	/** Returns whether one of the modifiers has the given type. */
	public boolean hasModifier(ETokenType modifierType) {
		return modifiers.stream().anyMatch(modifier -> modifier.getType() == modifierType);
	}

	/** Returns the entity declaring the variable (e.g. the method for a parameter). */
	public ShallowEntity getDeclaringEntity() {
		return declaringEntity;
	}

	/** Returns type and name, e.g. "int x". */
	@Override
	public String toString() {
		return typeName + " " + variableName;
	}
}
