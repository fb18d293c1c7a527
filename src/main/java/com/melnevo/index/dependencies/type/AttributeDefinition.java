package com.melnevo.index.dependencies.type;

import eu.galriro.check.framework.scanner.ETokenType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** An attribute (field) of a {@link Type}: its name and, where the language tells it, its type and modifiers. */
@IndexValueClass
public class AttributeDefinition implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Name of the attribute. Together with the type and the modifiers, this decides equality and hash. */
	public final String name;

	/** Name of the type of the attribute, or null if unknown. */
	private final @Nullable String type;

	/** The modifiers of the attribute's declaration (e.g. DATA, CLASS-DATA, REF in ABAP). */
	private final List<ETokenType> modifiers;

	/** Creates an attribute of unknown type without modifiers. */
	public AttributeDefinition(String name) {
		this(name, null, CollectionUtils.emptyList());
	}

	/** Constructor. */
	public AttributeDefinition(String name, @Nullable String type, List<ETokenType> modifiers) {
		this.name = name;
		this.type = type;
		this.modifiers = new ArrayList<>(modifiers);
	}

	/** Returns the name of the attribute's type, or null if unknown. */
	public @Nullable String getType() {
		return type;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		AttributeDefinition that = (AttributeDefinition) other;
		return Objects.equals(name, that.name) && Objects.equals(type, that.type)
				&& Objects.equals(modifiers, that.modifiers);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, modifiers);
	}

	@Override
	public String toString() {
		if (type == null) {
			return name;
		}
		// E.g. "mv_count: i".
		return name + ": " + type;
	}
}
