package eu.galriro.check.framework.typetracker.java;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the type names used in a Java file to fully qualified names with the imports of the
 * file: a name is resolved by a single-type import of its simple name, otherwise it may denote a
 * type of the file's package, of an on-demand imported package or of "java.lang".
 */
public class JavaImportSensitiveTypeResolver {

	/** The package imported implicitly. */
	private static final String JAVA_LANG = "java.lang";

	/** Maps the simple names of single-type imports to the imported names. */
	private final Map<String, String> singleTypeImports = new HashMap<>();

	/** The packages whose types may be used by simple name (own package, on-demand imports, java.lang). */
	private final List<String> candidatePackages = new ArrayList<>();

	/**
	 * Constructor. The root entity is the root of the file (see
	 * {@code ITokenElementContext#getRootEntity}), whose children are the top-level entities.
	 */
	public JavaImportSensitiveTypeResolver(ShallowEntity rootEntity) {
		List<ShallowEntity> topLevelEntities = rootEntity.getChildren();
		LanguageFeatureParser.JAVA.getPackageName(topLevelEntities).ifPresent(candidatePackages::add);
		for (String imported : LanguageFeatureParser.JAVA.getImports(topLevelEntities)) {
			if (imported.endsWith(".*")) {
				candidatePackages.add(imported.substring(0, imported.length() - 2));
			} else {
				singleTypeImports.put(imported.substring(imported.lastIndexOf('.') + 1), imported);
			}
		}
		candidatePackages.add(JAVA_LANG);
	}

	/**
	 * Returns whether the type name as written in the file (simple or qualified) may denote one of
	 * the given fully qualified types.
	 */
	public boolean typeIsOf(String typeName, Collection<String> fullyQualifiedNames) {
		if (fullyQualifiedNames.contains(typeName)) {
			return true;
		}
		int dot = typeName.indexOf('.');
		String simpleName = typeName;
		String nestedPart = "";
		if (dot > 0) {
			simpleName = typeName.substring(0, dot);
			nestedPart = typeName.substring(dot);
		}
		String imported = singleTypeImports.get(simpleName);
		if (imported != null) {
			return fullyQualifiedNames.contains(imported + nestedPart);
		}
		for (String packageName : candidatePackages) {
			if (fullyQualifiedNames.contains(packageName + "." + typeName)) {
				return true;
			}
		}
		return false;
	}
}
