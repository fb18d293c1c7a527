package org.solmerio.engine.abap;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The name of an ABAP repository object together with its object type. Object names are ABAP
 * identifiers and as such case-insensitive: they are kept upper case, with namespaces written with
 * slashes as in the system (e.g. "/ABC/CL_X"), also when they come from a file name, where the
 * slashes are written as '!'. Two objects are equal if name and type are.
 */
public class UniqueAbapElementName {

	/** Separates the object name from the object type in {@link #getUniqueName()}. */
	private static final String TYPE_SEPARATOR = "@";

	/** The upper-case object name. */
	private final String objectName;

	/** The object type. */
	private final EAbapObjectType objectType;

	/**
	 * The object type text as read from the system if it names no {@link EAbapObjectType} (then
	 * {@link #objectType} is {@link EAbapObjectType#UNKNOWN}), otherwise {@code null}.
	 */
	private final @Nullable String originalObjectType;

	/** Constructor. */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType) {
		this(objectName, objectType, null);
	}

	/**
	 * Constructor for an object whose type text is kept, which is used for types that have no
	 * constant of their own ({@link EAbapObjectType#UNKNOWN}), so that objects of different unknown
	 * types stay apart.
	 */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType, @Nullable String originalObjectType) {
		this.objectName = objectName.trim().replace('!', '/').toUpperCase();
		this.objectType = objectType;
		if (originalObjectType != null) {
			originalObjectType = originalObjectType.trim().toUpperCase();
		}
		this.originalObjectType = originalObjectType;
	}

	/**
	 * Returns the name of the element stored at the given uniform path, see
	 * {@link ParsedAbapElementPath#getElementName()}.
	 *
	 * @throws IllegalArgumentException
	 *             if the path is no ABAP element path.
	 */
	public static UniqueAbapElementName of(String uniformPath) {
		try {
			return new ParsedAbapElementPath(uniformPath).getElementName();
		} catch (SolmeRioException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Returns the upper-case object name, e.g. "ZCL_FOO" or "/ABC/CL_X". */
	public String getObjectName() {
		return objectName;
	}

	/** Returns the object type. */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	/**
	 * Returns the name that identifies this element among all ABAP objects, of the form
	 * "NAME@TYPE", e.g. "ZCL_FOO@CLAS". For an unknown type the type text from the system is used.
	 */
	public String getUniqueName() {
		return objectName + TYPE_SEPARATOR + getTypeText();
	}

	/** Returns the type as written in {@link #getUniqueName()}. */
	private String getTypeText() {
		if (originalObjectType != null) {
			return originalObjectType;
		}
		return objectType.name();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof UniqueAbapElementName otherName)) {
			return false;
		}
		return objectName.equals(otherName.objectName) && objectType == otherName.objectType
				&& Objects.equals(originalObjectType, otherName.originalObjectType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(objectName, objectType, originalObjectType);
	}

	@Override
	public String toString() {
		return getTypeText() + "/" + objectName;
	}
}
