package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Filters Java entities annotated with one of a configurable set of annotations (given by simple or
 * qualified name, with or without leading "@").
 */
public class JavaAnnotatedEntityFilter {

	/** The names of the filtered annotations, without leading "@". */
	private final Set<String> annotationNames = new HashSet<>();

	/** Adds the given annotation names to the filtered annotations. */
	public void addAnnotations(Collection<String> annotations) {
		for (String annotation : annotations) {
			annotationNames.add(StringUtils.stripPrefix(annotation.trim(), "@"));
		}
	}

	/** Returns whether the entity is annotated with one of the filtered annotations. */
	public boolean isFiltered(ShallowEntity entity) {
		return CLikeLanguageFeatureParserBase.hasAnnotation(entity, annotationNames);
	}
}
