package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the ABAP compatibility contract.
 *
 * If no compatibilityContract exists, the object is local and can only be used in the repository in which it has been published.
 */
@ExportToTypeScript
@IndexValueClass
public enum ECompatibilityContract {

    /**
     * Compatibility contract is unknown (i.e. review whether it should be a local consumer)
     */
    UNKNOWN("~", "Unknown"),

    /**
     * The compatibility contract allows classes to be extended. Subclasses can override methods. 
     */
    EXTEND("C0", "Extend"),

    /**
     * The compatibility contract allows consumers to call a method to be used internally in the respective customer system.
     * You must not change interface methods marked with this compatibility contract.
     * The object can only be used locally.
     * Please note that access to such interface methods will produce warnings when you check methods in other repositories.
     * You can use BAdIs or enhancement points to develop customer solutions based on interface methods marked with this compatibility contract.
     */
    USE_SYSTEM_INTERNALLY("C1", "System internal"),

    /**
     * The object can be accessed as a remote API.
     * You must only change the signature of interface methods marked with this compatibility contract if you have linked the method to a follow-up method, or you have added a @RAISING EXCEPTIONS TYPE CX_DRIAS_UNSUPPORTED_OP clause to the new version. You must not change the signature of reserved interface methods.
     * Note that you must not release these methods without respecting the reserved interface methods.
     */
    USE_AS_REMOTE_API("C2", "Remote API"),

    /**
     * The object can be used to manage configuration content.
     */
    MANAGE_CONFIGURATION_CONTENT("C3", "Configuration content"),

    /**
     * Objects can be used in 1. Client‑dependent data processing 2. ABAP Managed Database Procedures (AMDPs), if the Usage for AMDPs property is set to Permissible
     */
    USE_IN_ABAP_MANAGED_DATABASE_PROCEDURES("C4", "Database Procedures");


    /**
     * These names link the field annotations to the creator parameters for JSON.
     */
    private static final String ID_PROPERTY = "id";
    private static final String HUMAN_READABLE_NAME_PROPERTY = "humanReadableName";

    @JsonProperty(ID_PROPERTY)
    private final String id;

    @JsonProperty(HUMAN_READABLE_NAME_PROPERTY)
    private final String humanReadableName;

    /**
     * Jackson uses this to map the two properties; Java always uses the declared constants.
     */
    @JsonCreator
    ECompatibilityContract(@JsonProperty(ID_PROPERTY) String id,
                           @JsonProperty(HUMAN_READABLE_NAME_PROPERTY) String humanReadableName) {
        this.id = id;
        this.humanReadableName = humanReadableName;
    }

    /**
     * Retrieves the ABAP compatibility contract
     *
     * @return ABAP compatibility contract, or {@link #UNKNOWN} if no fitting compatibility contract is found
     */
    public static ECompatibilityContract getCompatibilityContract(String id) {
        // The match is case-sensitive and exact, so "c1" or " C1" give UNKNOWN. A null id also
        // gives UNKNOWN because equals is called on the constant's id. "~" matches UNKNOWN itself.
        for (ECompatibilityContract compatibilityContract : ECompatibilityContract.values()) {
            if (compatibilityContract.id.equals(id)) {
                return compatibilityContract;
            }
        }
        return UNKNOWN;
    }

    public String getId() {
        return this.id;
    }
}
