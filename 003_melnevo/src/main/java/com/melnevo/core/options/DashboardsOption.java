package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Option for the Dashboards-related global settings. */
@ExportToTypeScript
@Option(id = DashboardsOption.OPTION_ID,
        name = DashboardsOption.OPTION_NAME,
        type = EOptionType.SERVER,
        category = EOptionCategory.SERVER,
        orderingHint = 1300)
@IndexValueClass(containedInBackup = true)
public class DashboardsOption implements IOption {

    /**
     * The widget sandbox flag defaults to false, so new and restored instances keep the fully
     * restrictive iframe until an admin opts in.
     */
    private static final long serialVersionUID = 1L;

    /** Option id for the Dashboards option. */
    public static final String OPTION_ID = "ts.dashboards";

    /** Option name for the Dashboards option. */
    public static final String OPTION_NAME = "Dashboards";

    /**
     * Controls whether the External Content Widget renders the embedded page with a relaxed sandbox that allows
     * scripts and same-origin. When {@code false} (the default), the iframe is rendered with a fully restrictive
     * sandbox.
     */
    @JsonProperty
    @OptionFieldDescription(name = "Allow dynamic content in External Content Widget", description = "If enabled, the content of the External Content dashboard widget is rendered with a relaxed sandbox "
            + "that lets the embedded page run JavaScript and access its own origin (needed e.g. for dashboards from "
            + "other tools). If disabled (default), the iframe is fully sandboxed and only static content is rendered. "
            + "Enabling this exposes users to security risks if untrusted URLs are embedded: the embedded page can "
            + "execute arbitrary JavaScript (drive-by exploits) and may attempt to interact with the embedding page.")
    public boolean externalContentWidgetAllowDynamicContent = false;

    /**
     * Only a boolean is stored, so no validation is needed.
     */
    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        return null;
    }
}
