package com.melnevo.core.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.PropertyUtils;
import org.yaml.snakeyaml.representer.Representer;

public class YamlUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Reads the YAML content of a file and returns it as an object of the given class.
	 * <p>
	 * <em>Caution:</em> In case of an error, this method logs the error and returns null. In most cases, you'll want to do
	 * a null check for the object returned by this method.
	 */
	public static <T> @Nullable T readFileContent(String uniformPath, String fileContent, Class<T> type) {
		PropertyUtils propUtils = new PropertyUtils();
		propUtils.setSkipMissingProperties(true);
		DumperOptions dumperOptions = new DumperOptions();
		Representer representer = new Representer(new DumperOptions());
		representer.setPropertyUtils(propUtils);
		LoaderOptions loadingConfig = new LoaderOptions();
		Yaml yaml = new Yaml(new Constructor(loadingConfig), representer, dumperOptions);
		try {
			return yaml.loadAs(fileContent, type);
		} catch (Exception e) {
			LOGGER.error("Error parsing yaml file: {}", uniformPath, e);
			return null;
		}
	}
}
