package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateFieldsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.filter.JavaAnnotatedEntityFilter;
import eu.galriro.check.framework.util.filter.JavaLombokUnusedEntityFilter;
import eu.galriro.check.framework.util.filter.JavaSuppressWarningsUnusuedEntityFilter;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks for unused private fields in Java code.
 */
@Check(id = "cqse-java-avoid-unused-private-fields", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE,
		ECheckParameter.TYPE_RESOLUTION })
public class JavaAvoidUnusedPrivateFieldsCheck
		extends CLikeAvoidUnusedPrivateFieldsCheckBase {

	/**
	 * The options provides a list of java annotations to exclude class fields
	 * from being reported as unused.
	 */
	@CheckOption(name = CHECK_OPTION_NAME, description = CHECK_OPTION_DESCRIPTION)
	private Set<String> annotations = CollectionUtils.asHashSet("ASolmeRioFieldParameter",
			"ASolmeRioParameterObject", "CheckOption", "JsonProperty");
	
	/** Name for this Checkt used in findings */
	static final String CHECK_NAME = "Avoid unused private fields (Java)";

	/** Name of this option shown in the settings. */
	private static final String CHECK_OPTION_NAME = "Java annotations for unused private fields";

	/** Describes this option in the settings. */
	private static final String CHECK_OPTION_DESCRIPTION = "List of Java annotations to exclude class fields from being reported as unused.";
	
	/** The filter applied */
	private JavaAnnotatedEntityFilter annotatedFieldFilter;
	
	/** Constructor */
	public JavaAvoidUnusedPrivateFieldsCheck() {
		// Selects Java syntax rules for the shared unused-field logic.
		super(LanguageFeatureParser.JAVA);
	}
    
	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		// The base class is initialized before the filter is built, keeping its setup order.
		super.initialize();
		annotatedFieldFilter = new JavaAnnotatedEntityFilter();

		// The annotation option is read here, after options have been applied, rather than when
		// the field is declared.
		annotatedFieldFilter.addAnnotations(annotations);
	}

	/**
	 * Checks whether the given class field ( {@link EShallowEntityType#ATTRIBUTE}
	 * or a {@link EShallowEntityType#STATEMENT} with
	 * {@link EShallowEntitySubtype#LOCAL_VARIABLE} ) is filtered and should not
	 * be reported as unused
	 */
	@Override
	protected boolean isFiltered(ShallowEntity field) {
		// All three filters are evaluated; a field is kept out of the report if any one of them
		// matches.
		boolean containsSuppressAnnotations = JavaSuppressWarningsUnusuedEntityFilter.isFiltered(field);
		boolean containsLombokAnnotations   = JavaLombokUnusedEntityFilter.isFiltered(field);
		boolean containsCustomAnnotations   = annotatedFieldFilter.isFiltered(field);
		return containsSuppressAnnotations || containsLombokAnnotations || containsCustomAnnotations;
	}

	/**
	 * This xpath is used to collect all the entities for which this check will
	 * report usage information. In order not to detect record parameters, we
	 * cannot simply look for {@link EShallowEntityType#ATTRIBUTE} but also need
	 * to have the subtype {@link EShallowEntitySubtype#ATTRIBUTE} explicitly.
	 * Otherwise, also entities with the subtype
	 * {@link EShallowEntitySubtype#RECORD_PARAMETER} would get collected here.
	 * We ignore those on purpose.
	 */
	@Override
	protected String getFieldSelectionXPath() {
		// Private attributes directly inside a top-level type, except a static final long field
		// named serialVersionUID, which is required by serialization and never read in code.
		return "/TYPE/ATTRIBUTE[subtype('attribute') and modifiers('private') "
				+ "and not(name-matches('serialVersionUID') and tokens('static', 'final', 'long'))]";
	}

	/**
	 * This xpath is used for locating all parts of the code, where field usages
	 * may occur
	 */
	@Override
	protected String getProcessedEntitiesXPath() {
		// Case metas, anonymous classes and method entities are listed so usages inside them are
		// seen as well.
		return "descendant::ATTRIBUTE | descendant::STATEMENT "
				+ "| descendant::META | descendant::META[subtype('case')] | descendant::TYPE[subtype('anonymous class')] "
				+ "| descendant::METHOD "
				// if we have an entity like this record:
				// record Book(String isbn, String title, String author) { }
				// -> we expect the parameters to be treated as field usages
				// even though they don't have the subtype "attribute"
				+ "| /TYPE[subtype('record')]";
	}

}
