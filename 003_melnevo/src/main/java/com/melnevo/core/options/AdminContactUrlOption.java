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

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Option for the Administrator's contact URL. */
@ExportToTypeScript
@Option(
        id = AdminContactUrlOption.OPTION_ID,
        name = AdminContactUrlOption.OPTION_NAME,
        type = EOptionType.SERVER,
        category = EOptionCategory.SERVER,
        orderingHint = 300)
@IndexValueClass(containedInBackup = true)
public class AdminContactUrlOption implements IOption {

    private static final long serialVersionUID = 1L;

    /** Option id of the option determining the Administrator's contact URL. */
    public static final String OPTION_ID = "admin.contact.url";

    /** Option name of the option determining the Administrator's contact URL. */
    public static final String OPTION_NAME = "Admin Contact";

    /** URL of the page shown when clicking the admin email address. */
    @JsonProperty
    @OptionFieldDescription(name = "Admin contact URL", description = "A URL to contact the administrator, e.g. a website (http://support.acme.com) "
            + "or the admin's mail address (mailto:admin@acme.com)")
    public String url = "";

    /**
     * Any string is accepted, including empty or malformed URLs; nothing here checks the scheme.
     */
    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        return null;
    }

    /** Returns the URL of the contact page of the administrator. */
    public static String getAdministratorContactInformation(GlobalStorageSystem globalStorageSystem)
            throws StorageException {
        // The global server option index is opened on each call, so the value reflects the latest
        // stored setting.
        ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
        AdminContactUrlOption adminContactUrlOption =
                ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, AdminContactUrlOption.class,
                        optionIndex);
        // Returns the stored value as is, so an unset option yields the empty default rather than
        // null; callers should treat an empty string as no contact URL configured.
        return adminContactUrlOption.url;
    }
}
