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

/** Option for data privacy settings. */
@ExportToTypeScript
@Option(
        id = DataPrivacyOption.OPTION_ID,
        name = DataPrivacyOption.OPTION_NAME,
        type = EOptionType.SERVER,
        category = EOptionCategory.SERVER,
        orderingHint = 1000)
@IndexValueClass(containedInBackup = true)
public class DataPrivacyOption implements IOption {

    private static final long serialVersionUID = 1L;

    /** Option id of the data privacy options. */
    public static final String OPTION_ID = "ts.data-privacy";

    /** Option name of the data privacy options. */
    public static final String OPTION_NAME = "Data Privacy Settings";

    /** When true, users with the "Developer" role can only see their own commits in log views */
    @JsonProperty
	@OptionFieldDescription(name = "Limit log to own commits for developers")
    public boolean limitDevelopersLogToOwnCommits = false;

    /**
     * A single boolean setting has nothing to validate.
     */
    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        return null;
    }

    /** Returns the data privacy options from the {@link ServerOptionIndex}. */
    public static DataPrivacyOption getDataPrivacyOption(GlobalStorageSystem globalStorageSystem)
            throws StorageException {
        // The registry result is returned unchanged, so this may be null if the registry returns
        // none.
        return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, DataPrivacyOption.class,
                globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
    }
}
