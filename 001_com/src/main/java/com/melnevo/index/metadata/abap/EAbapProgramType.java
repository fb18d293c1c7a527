package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the ABAP program type annotations found in the SAP transport files. Combining this (or the attributes
 * extracted from the SAP transport files) with additional information (e.g. function groups and function modules) may
 * provide better insight. This enum does not contain entries for all annotation possibilities, as some of the entries
 * imply others, i.e. the program type <code>K</code> implies that the object is a class pool. In that case, there will
 * be a class or interface that is also marked with the type <code>K</code>.
 * <ul>
 * <li><code>K</code> implies <code>CLAS</code> implies Class pool.</li>
 * <li><code>J</code> implies <code>INTF</code> implies Interface pool.</li>
 * <li>The special case <code>CLAS</code> is handled by enum value <code>CLASS_POOL</code>.</li>
 * <li><code>F</code> implies <code>FUGR</code> implies Function group</li>
 * <li>Function groups are handled via an additional <code>objectType</code> field, which needs to contain an
 * appropriate type from <code>EAbapObjectType</code> in this case, e.g. the type can be:
 * <code>FUNCTION (FUBT)</code> for top include</li>
 * <li><code>FUNCTION (FUNC)</code> for function module</li>
 * <li><code>OBJECT (OBAB)</code> for user defined object type</li>
 * </ul>
 * This is a heuristic and might not always give the correct result.
 */
@ExportToTypeScript
@IndexValueClass
public enum EAbapProgramType {

	/**
	 * Object does not have an entry in the package annotations
	 */
	NOT_ASSIGNED(' ', "Not assigned"),

	/** Used for unforeseen annotation values, to avoid <code>null</code> */
	UNKNOWN_TYPE('~', "Unknown"),

	/**
	 * Type values must be unique; the lookup returns the first match in declaration order.
	 */
	BEHAVIOR_DEFINITION('B', "Behavior definition"),

	/**
	 * Function group
	 */
	FUNCTION_GROUP('F', "Function pool"),

	/**
	 * Include program
	 */
	INCLUDE_PROGRAM('I', "Include program"),

	/**
	 * Interface pool
	 */
	INTERFACE_POOL('J', "Interface pool"),

	/**
	 * Class pool
	 */
	CLASS_POOL('K', "Class pool"),

	/**
	 * The program is a Module Pool
	 */
	MODULE_POOL('M', "Module pool"),

	/**
	 * Database procedure proxy
	 */
	DATABASE_PROCEDURE_PROXY('Q', "Database procedure proxy"),

	/**
	 * 'S' - Subroutine pool
	 */
	SUBROUTINE_POOL('S', "Subroutine pool"),

	/**
	 * The program is a type pool
	 */
	TYPE_POOL('T', "Type pool"),

	/**
	 * The program is an XSLT program
	 */
	XSLT_OR_ST_PROGRAM_TRANSFORMATION('X', "Program transformation"),

	/**
	 * The program is an executable program
	 */
	EXECUTABLE_PROGRAM('1', "Executable program");

	/**
	 * These names link the field annotations to the creator parameters for JSON.
	 */
	private static final String TYPE_VALUE_PROPERTY = "typeValue";
	private static final String HUMAN_READABLE_NAME_PROPERTY = "humanReadableName";

	@JsonProperty(TYPE_VALUE_PROPERTY)
	private final char typeValue;

	@JsonProperty(HUMAN_READABLE_NAME_PROPERTY)
	private final String humanReadableName;

	/**
	 * Jackson uses this to map the two properties; Java always uses the declared constants.
	 */
	@JsonCreator
	EAbapProgramType(@JsonProperty(TYPE_VALUE_PROPERTY) char typeValue,
					 @JsonProperty(HUMAN_READABLE_NAME_PROPERTY) String humanReadableName) {
        this.typeValue = typeValue;
        this.humanReadableName = humanReadableName;
    }

	/**
	 * Creates an ABAP program type from an ABAP program type annotation within an ABAP program or include.
	 * 
	 * @param typeValue Char annotation value corresponding to one of this enum's entries
	 * @return Corresponding ABAP program type, or {@link #UNKNOWN_TYPE} if no fitting type is found
	 */
	public static EAbapProgramType getProgramTypeFromValue(char typeValue) {
		for (EAbapProgramType programType : EAbapProgramType.values()) {
            // UNKNOWN_TYPE is skipped so that '~' cannot select it directly; it is only the
            // fallback. A space maps to NOT_ASSIGNED.
            if (programType != UNKNOWN_TYPE && programType.typeValue == typeValue) {
                return programType;
            }
        }
		return UNKNOWN_TYPE;
    }

	public char getTypeValue() {
		return typeValue;
	}

	/**
	 * Converts an ABAP program type into a Metric.
	 */
	public static CounterSet<String> toMetric(EAbapProgramType type) {
		// Null and NOT_ASSIGNED give "Not assigned" without a code, because the code would be a
		// blank.
		if (type == null || type == NOT_ASSIGNED) {
			return new CounterSet<>(NOT_ASSIGNED.humanReadableName, 1);
		}
		// Other types show the name with their code. Example: CLASS_POOL gives "Class pool (K)"
		// and UNKNOWN_TYPE gives "Unknown (~)".
		return new CounterSet<>(type.humanReadableName + " (" + type.typeValue + ")", 1);
	}
}
