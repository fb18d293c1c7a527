package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.reflect.Field;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Config option descriptor for the {@link JiraIssueUpdateConfiguration}.
 */
public class JiraIssueUpdateConfigurationOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JiraIssueUpdateConfigurationOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return a {@link JiraIssueUpdateConfiguration}
	 */
	@Override
	protected JiraIssueUpdateConfiguration parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// Null or malformed JSON surfaces as a SolmeRioException, which is rewrapped as a
			// configuration error.
			return JsonUtils.deserializeFromJson(optionValue, JiraIssueUpdateConfiguration.class);
		} catch (SolmeRioException ex) {
			throw new ProjectConfigurationException("Unable to parse Jira tracker connector configuration.", ex);
		}
	}

	/**
	 * Always returns an empty configuration and ignores the defaultValue captured from the field.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JiraIssueUpdateConfiguration getDefaultValue() {
		return new JiraIssueUpdateConfiguration();
	}

	@Override
	public String getDefaultValueAsString() {
		// Serializes the empty configuration, so the default string never reflects the field's
		// actual value.
		return JsonUtils.serializeToJSON(getDefaultValue());
	}
}
