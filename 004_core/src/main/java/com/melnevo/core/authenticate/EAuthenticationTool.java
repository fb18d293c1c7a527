package com.melnevo.core.authenticate;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The identifier of a tool used for authenticating a {@link Session}.
 * <p>
 * This is a flat enumeration of all possible tools, which mirrors the
 * corresponding classes in the authenticator plugins.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAuthenticationTool {

    /**
     * The default constructor marks a tool as external, so only MELNEVO and SAML are internal.
     */
    MELNEVO("Melnevo", false), CROWD("Crowd"), LDAP("LDAP"), GITHUB("GitHub"), TFS("Azure DevOps"),
    SAML("SAML", false);

    /**
     * The display name of the tool, as shown to the user.
     * <p>
     * The name should follow casing guidelines, so it should follow the official name if possible.
     */
    private final String displayName;

    /**
     * Whether the tool is an external authentication tool.
     */
    private final boolean isExternal;

    /**
     * Keys are lowercased so lookup ignores case; two tools with the same lowercased display name
     * would make toMap throw during class initialization.
     */
    private static final UnmodifiableMap<String, EAuthenticationTool> BY_DISPLAY_NAME = CollectionUtils
            .asUnmodifiable(Arrays.stream(EAuthenticationTool.values())
                    .collect(Collectors.toMap(tool -> tool.displayName.toLowerCase(), Function.identity())));

    EAuthenticationTool(String displayName) {
        this(displayName, true);
    }

    EAuthenticationTool(String displayName, boolean isExternal) {
        this.displayName = displayName;
        this.isExternal = isExternal;
    }

    /** Returns the {@link EAuthenticationTool} for the given display name */
    public static Optional<EAuthenticationTool> byDisplayName(String displayName) {
        // Throws on a null display name; an unknown name gives an empty Optional.
        return Optional.ofNullable(BY_DISPLAY_NAME.get(displayName.toLowerCase()));
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isExternal() {
        return isExternal;
    }

    @Override
    public String toString() {
        // Returns the display name rather than the constant name, so any code that reads toString
        // output gets the display name.
        return getDisplayName();
    }
}
