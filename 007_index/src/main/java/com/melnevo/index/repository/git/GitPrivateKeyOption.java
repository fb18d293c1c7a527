package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Private key used for connecting to the given git server.
 *
 * The public key must be added to the current Git server.
 */
@ExportToTypeScript
@Option(id = GitPrivateKeyOption.OPTION_ID, name = GitPrivateKeyOption.OPTION_NAME, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.GIT, orderingHint = 2000)
@IndexValueClass(containedInBackup = true)
public class GitPrivateKeyOption implements IOption {

	/** Regex for discovering private and encrypted private keys*/
	private static final Pattern PRIVATE_KEY_FORMAT =
			Pattern.compile("-----BEGIN ((OPENSSH|RSA|ENCRYPTED) )?PRIVATE KEY-----");

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "git.privatekey";

	public static final String OPTION_NAME = "Git Private Key";

	@OptionFieldDescription(name = "Private Key", description = "The private key used to connect to the Git server")
	@JsonProperty("privateKey")
	@MultilineOption
	public String privateKey = "";

	@OptionFieldDescription(name = "Private Key Passphrase", description = "The passphrase used to unlock the private key")
	@JsonProperty("privateKeyPassphrase")
	@PasswordOption
	public @Nullable String privateKeyPassphrase = null;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// find() accepts the header anywhere in the text, so surrounding text is allowed. An empty
		// key fails.
		if (!PRIVATE_KEY_FORMAT.matcher(privateKey).find()) {
			return "Selected key is not a valid private key.";
		}
		// Null means the option is valid.
		return null;
	}
}
