package eu.galriro.check.framework.core.option;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * An option of a check of an external tool, as listed in a check options TSV file. Options are
 * identified and ordered by their {@link #fullQualifiedID}.
 */
public class ToolCheckOption implements Comparable<ToolCheckOption> {

	/** The separator between check id and option id in the {@link #fullQualifiedID}. */
	public static final String FULL_ID_SEPARATOR = "#";

	/** The id of the check the option belongs to. */
	public final String checkId;

	/** The id of the option in the tool. */
	public final String optionId;

	/** The id of the option among all options of the tool: check id, "#" and option id. */
	public final String fullQualifiedID;

	/** The type of the option's values. */
	public final EToolCheckOptionType type;

	private String readableName;
	private String description;
	private @Nullable String defaultValue;

	/** Creates the option. The default value is given as text, or null if there is none. */
	public ToolCheckOption(String checkId, String optionId, String readableName, String description,
			EToolCheckOptionType type, @Nullable String defaultValue) {
		this.checkId = checkId;
		this.optionId = optionId;
		this.fullQualifiedID = checkId + FULL_ID_SEPARATOR + optionId;
		this.readableName = readableName;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/** Returns the name of the option as shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Sets the name of the option as shown to users. */
	public void setReadableName(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the description of the option. */
	public String getDescription() {
		return description;
	}

	/** Sets the description of the option. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the default value as text, or null if there is none. */
	public @Nullable String getDefaultValue() {
		return defaultValue;
	}

	/** Sets the default value as text. */
	public void setDefaultValue(@Nullable String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public int compareTo(ToolCheckOption other) {
		return fullQualifiedID.compareTo(other.fullQualifiedID);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ToolCheckOption option && fullQualifiedID.equals(option.fullQualifiedID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fullQualifiedID);
	}

	@Override
	public String toString() {
		return fullQualifiedID;
	}
}
