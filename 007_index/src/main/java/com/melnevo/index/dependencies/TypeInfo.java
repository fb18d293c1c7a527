package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.type.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the type information for a resource.
 */
@IndexValueClass
public class TypeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The types contained on this resource */
	private final ArrayList<Type> types;

	/**
	 * @param types List of types defined by the source file.
	 */
	public TypeInfo(Collection<Type> types) {
		// A copy is taken, so later changes to the caller's collection do not alter the stored
		// value.
		this.types = new ArrayList<>(types);
	}

	/** Returns the names of the types of this {@link TypeInfo} */
	public UnmodifiableList<String> getTypeNames() {
		// The names are recomputed from the types on every call; nothing is cached.
		return CollectionUtils.asUnmodifiable(TypeExtractorBase.getTypeNames(types));
	}

	/** Returns the types of this {@link TypeInfo} */
	public List<Type> getTypes() {
		return CollectionUtils.asUnmodifiable(types);
	}

	@Override
	public String toString() {
		return getTypeNames().toString();
	}

	/** Creates a {@link TypeInfo} from the given type names */
	public static TypeInfo createFromTypeNames(Collection<String> typeNames) {
		// This rebuilds a TypeInfo that holds names only, without any other type detail.
		return new TypeInfo(TypeExtractorBase.toTypes(typeNames));
	}
}
