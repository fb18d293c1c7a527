// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.llvm.global.clang;

/**
 * The kind of a type, as a type-safe enumeration: there is one instance per libclang value, so
 * kinds compare with {@code ==}. Only the kinds the code names are constants here; other values get
 * an instance named after their number.
 */
public final class CXTypeKind {

	/** All instances by libclang value. */
	private static final Map<Integer, CXTypeKind> KINDS = new ConcurrentHashMap<>();

	/** {@code _Bool} / {@code bool}. */
	public static final CXTypeKind CXType_Bool = constant("CXType_Bool", clang.CXType_Bool);

	/** Plain {@code char} on targets where it is unsigned. */
	public static final CXTypeKind CXType_Char_U = constant("CXType_Char_U", clang.CXType_Char_U);

	/** {@code unsigned char}. */
	public static final CXTypeKind CXType_UChar = constant("CXType_UChar", clang.CXType_UChar);

	/** {@code unsigned short}. */
	public static final CXTypeKind CXType_UShort = constant("CXType_UShort", clang.CXType_UShort);

	/** {@code unsigned int}. */
	public static final CXTypeKind CXType_UInt = constant("CXType_UInt", clang.CXType_UInt);

	/** {@code unsigned long}. */
	public static final CXTypeKind CXType_ULong = constant("CXType_ULong", clang.CXType_ULong);

	/** {@code unsigned long long}. */
	public static final CXTypeKind CXType_ULongLong = constant("CXType_ULongLong", clang.CXType_ULongLong);

	/** Plain {@code char} on targets where it is signed. */
	public static final CXTypeKind CXType_Char_S = constant("CXType_Char_S", clang.CXType_Char_S);

	/** {@code signed char}. */
	public static final CXTypeKind CXType_SChar = constant("CXType_SChar", clang.CXType_SChar);

	/** {@code short}. */
	public static final CXTypeKind CXType_Short = constant("CXType_Short", clang.CXType_Short);

	/** {@code int}. */
	public static final CXTypeKind CXType_Int = constant("CXType_Int", clang.CXType_Int);

	/** {@code long}. */
	public static final CXTypeKind CXType_Long = constant("CXType_Long", clang.CXType_Long);

	/** {@code long long}. */
	public static final CXTypeKind CXType_LongLong = constant("CXType_LongLong", clang.CXType_LongLong);

	/** {@code float}. */
	public static final CXTypeKind CXType_Float = constant("CXType_Float", clang.CXType_Float);

	/** {@code double}. */
	public static final CXTypeKind CXType_Double = constant("CXType_Double", clang.CXType_Double);

	/** {@code long double}. */
	public static final CXTypeKind CXType_LongDouble = constant("CXType_LongDouble", clang.CXType_LongDouble);

	/** {@code _Float16}. */
	public static final CXTypeKind CXType_Float16 = constant("CXType_Float16", clang.CXType_Float16);

	/** {@code __float128}. */
	public static final CXTypeKind CXType_Float128 = constant("CXType_Float128", clang.CXType_Float128);

	/** An enumeration type. */
	public static final CXTypeKind CXType_Enum = constant("CXType_Enum", clang.CXType_Enum);

	private final String swigName;
	private final int swigValue;

	private CXTypeKind(String swigName, int swigValue) {
		this.swigName = swigName;
		this.swigValue = swigValue;
	}

	/** Creates a named constant and registers it for its value. */
	private static CXTypeKind constant(String swigName, int swigValue) {
		CXTypeKind kind = new CXTypeKind(swigName, swigValue);
		KINDS.put(swigValue, kind);
		return kind;
	}

	/** Returns the libclang value. */
	public int swigValue() {
		return swigValue;
	}

	/** Returns the kind with the given libclang value. */
	public static CXTypeKind swigToEnum(int swigValue) {
		return KINDS.computeIfAbsent(swigValue, value -> new CXTypeKind("CXTypeKind_" + value, value));
	}

	@Override
	public String toString() {
		return swigName;
	}
}
