/*
 * Stores a hidden, server-wide identifier for this instance and creates it on demand.
 * ensureIdPresent opens the global ServerOptionIndex and reads the current id through getId. Only
 * when that id is null or empty does it write a new option holding a random UUID back through the
 * ServerOptionRegistry under the "server" scope. The GlobalStorageSystem variant of getId opens
 * the index and delegates to the other variant, and a missing option yields null.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the unique identifier of the Melnevo instance.
 */
@ExportToTypeScript
@Option(id = InstanceIdOption.OPTION_ID,
        name = InstanceIdOption.OPTION_NAME,
        type = EOptionType.SERVER,
        category = EOptionCategory.OTHER,
        hidden = true)
@IndexValueClass(containedInBackup = true)
public class InstanceIdOption implements IOption {

    private static final long serialVersionUID = 1L;

    /** Option id of the instance id option. */
    public static final String OPTION_ID = "instance-id";

    /** Option name of the instance id option. */
    public static final String OPTION_NAME = "Melnevo instance id";

    /** The unique id of the Melnevo instance. */
    @JsonProperty
    @OptionFieldDescription(name = "The unique id of the Melnevo instance.")
    public String id = "";

    /**
     * Any value is accepted, including the empty default, which ensureIdPresent replaces with a
     * random id.
     */
    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        return null;
    }

    /** Returns this Melnevo's unique id. */
    public static String getId(GlobalStorageSystem globalStorageSystem) throws StorageException {
        ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
        return getId(optionIndex);
    }

    /** Returns this Melnevo's unique id. */
    public static String getId(ServerOptionIndex optionIndex) throws StorageException {
        // Uses the same "server" scope, OPTION_ID and null argument as the putOption call in
        // ensureIdPresent, so this lookup reads back what that call writes.
        InstanceIdOption option = ServerOptionRegistry.getInstance().getOption(
                "server", OPTION_ID, null, InstanceIdOption.class, optionIndex);
        // Without a stored option there is no id yet; ensureIdPresent treats this null the same as
        // an empty string.
        if (option == null) {
            return null;
        }
        return option.id;
    }

    /** Ensures that an instance id is present, generating a random one if necessary. */
    public static void ensureIdPresent(IndexLayer indexLayer) throws StorageException {
        ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
        // The commons-lang isEmpty is true for both null and "", so this covers a missing option
        // as well as the empty default id.
        if (StringUtils.isEmpty(getId(optionIndex))) {
            InstanceIdOption idOption = new InstanceIdOption();
            // randomUUID produces a random version 4 UUID, which prints as 36 characters: 32 hex
            // digits in groups of 8-4-4-4-12 joined by hyphens.
            idOption.id = UUID.randomUUID().toString();
            // Writes the new option into the index opened above, under the key that getId reads.
            ServerOptionRegistry.getInstance().putOption("server", OPTION_ID, null, idOption, optionIndex);
        }
    }
}
