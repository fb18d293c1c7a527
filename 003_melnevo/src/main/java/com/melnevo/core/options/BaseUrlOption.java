/*
 * Holds the base URL of this instance, checks that a non-empty value parses as an http or https
 * URL, and reads it back in a normalized form. getBaseUrl(GlobalStorageSystem) opens the
 * ServerOptionIndex and delegates to getBaseUrl(ServerOptionIndex), which asks the
 * ServerOptionRegistry for the stored option. That lookup returns null for a missing option or an
 * empty value, and otherwise returns the trimmed URL with a trailing slash.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Option that defines the base URL of this Melnevo instance. */
@ExportToTypeScript
@Option(
        id = BaseUrlOption.OPTION_ID,
        name = BaseUrlOption.OPTION_NAME,
        type = EOptionType.SERVER,
        category = EOptionCategory.SERVER,
        orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class BaseUrlOption implements IOption {

    private static final long serialVersionUID = 1L;

    /** Supported URL protocol schemes. */
    private static final Set<String> SUPPORTED_PROTOCOLS = new HashSet<>(Arrays.asList("http", "https"));

    /** Option id of the baseUrl option. */
    public static final String OPTION_ID = "baseurl";

    /** Option name of the baseUrl option. */
    public static final String OPTION_NAME = "Melnevo Instance";

    /** Base URL of this Melnevo instance. */
    @JsonProperty
    @OptionFieldDescription(name = "Instance Base URL", description = "This value is used to provide links to Melnevo in, for example, notification emails and integrations into code collaboration platforms.")
    public String baseUrl = "";

    /**
     * Returns null when the value is acceptable, or a message describing the problem.
     */
    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        // An empty value is allowed and means "not configured"; getBaseUrl then returns null.
        if (StringUtils.isEmpty(baseUrl)) {
            return null;
        }
        try {
            // The java.net.URL constructor throws MalformedURLException for a text without a
            // scheme, such as "example.com", or with a scheme it does not know.
            URL url = new URL(baseUrl);
			if (!SUPPORTED_PROTOCOLS.contains(url.getProtocol().toLowerCase())) {
				return "Protocol " + url.getProtocol() + " for base URL not supported!";
			}
        } catch (MalformedURLException e) {
            // The parser's own message is appended, so "example.com" yields "Invalid base URL: no
            // protocol: example.com".
            return ("Invalid base URL: " + e.getMessage());
        }

        return null;
    }

    /** Returns this Melnevo's base URL. */
    public static String getBaseUrl(GlobalStorageSystem globalStorageSystem) throws StorageException {
        // Both overloads end in the same registry lookup; this one only opens the global index
        // first.
        ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
        return getBaseUrl(optionIndex);
    }

    /** Returns this Melnevo's base URL. */
    public static String getBaseUrl(ServerOptionIndex optionIndex) throws StorageException {
        // Reads the option under the "server" scope with OPTION_ID; the result is checked for null
        // below.
        BaseUrlOption option = ServerOptionRegistry.getInstance().getOption("server", OPTION_ID, null,
                BaseUrlOption.class, optionIndex);
        // A missing option and an empty value both collapse to null, so callers handle one "not
        // configured" case.
        if (option == null || StringUtils.isEmpty(option.baseUrl)) {
            return null;
        }
        return StringUtils.ensureEndsWith(option.baseUrl.trim(), "/");
    }
}
