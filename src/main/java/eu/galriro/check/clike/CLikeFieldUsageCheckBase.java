package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.List;

/**
 * Base class for checks on how the fields of C-like types are used. Each field selected by
 * {@link #getFieldSelectionXPath()} (and not {@link #isFiltered(ShallowEntity) filtered}) is
 * looked up in the entities of its enclosing type selected by {@link #getProcessedEntitiesXPath()};
 * if {@link #analyzeTokens(List, String, EShallowEntityType, boolean)} finds the expected usage in
 * none of them, a finding is created for the field.
 */
public abstract class CLikeFieldUsageCheckBase extends CheckImplementationBase {

	/** The feature parser of the checked language. */
	protected CLikeLanguageFeatureParserBase languageFeatureParser;

	/** Constructor. */
	protected CLikeFieldUsageCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		this.languageFeatureParser = languageFeatureParser;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity field : select(getFieldSelectionXPath())) {
			ShallowEntity type = field.getParent();
			if (type == null || isFiltered(field)) {
				continue;
			}
			List<ShallowEntity> processedEntities = select(type, getProcessedEntitiesXPath());
			for (String fieldName : getFieldNames(field)) {
				if (!isUsed(field, fieldName, type, processedEntities)) {
					buildFinding(getFindingMessage(fieldName), buildLocation().forEntityFirstLine(field))
							.createAndStore();
				}
			}
		}
	}

	/** Returns the names of the fields declared by the field entity (several for "int a, b;"). */
	private List<String> getFieldNames(ShallowEntity field) {
		List<String> names = languageFeatureParser.getVariableNamesFromTokens(field.ownStartTokens()).stream()
				.map(IToken::getText).toList();
		if (names.isEmpty() && field.getName() != null) {
			return List.of(field.getName());
		}
		return names;
	}

	/**
	 * Returns whether one of the processed entities (other than the field declaration itself) uses
	 * the field with the given name.
	 */
	private boolean isUsed(ShallowEntity field, String fieldName, ShallowEntity type,
			List<ShallowEntity> processedEntities) {
		for (ShallowEntity entity : processedEntities) {
			if (entity != field && analyzeTokens(entity.ownStartTokens(), fieldName, entity.getType(),
					isShadowed(entity, fieldName, type))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the field name is shadowed at the given entity by a parameter of an
	 * enclosing method or by a local variable declared before it in an enclosing block, up to the
	 * type declaring the field.
	 */
	private boolean isShadowed(ShallowEntity entity, String fieldName, ShallowEntity type) {
		for (ShallowEntity current = entity; current != null && current != type; current = current.getParent()) {
			if (current.getType() == EShallowEntityType.METHOD && declaresParameter(current, fieldName)) {
				return true;
			}
			ShallowEntity parent = current.getParent();
			if (parent == null || parent == type) {
				continue;
			}
			for (ShallowEntity sibling : parent.getChildren()) {
				if (sibling == current) {
					break;
				}
				if (sibling.getType() == EShallowEntityType.STATEMENT && declaresVariable(sibling, fieldName)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns whether the method has a parameter with the given name. */
	private boolean declaresParameter(ShallowEntity method, String name) {
		for (List<IToken> parameter : languageFeatureParser.getSplitParameterTokens(method)) {
			IToken parameterName = languageFeatureParser.getVariableNameFromTokens(parameter);
			if (parameterName != null && parameterName.getText().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the statement declares a local variable with the given name. */
	private boolean declaresVariable(ShallowEntity statement, String name) {
		List<IToken> tokens = statement.ownStartTokens();
		return languageFeatureParser.isVariableDeclaration(tokens) && languageFeatureParser
				.getVariableNamesFromTokens(tokens).stream().anyMatch(token -> token.getText().equals(name));
	}

	/**
	 * Returns whether the field is excluded from the check, e.g. because of an annotation. By
	 * default no field is excluded.
	 */
	protected boolean isFiltered(ShallowEntity field) {
		return false;
	}

	/** Returns the message of the finding for the field with the given name. */
	protected abstract String getFindingMessage(String fieldName);

	/**
	 * Returns whether the own start tokens of an entity of the given type use the field with the
	 * given name. If the field is shadowed at the entity, its plain name denotes a local variable
	 * or parameter instead.
	 */
	protected abstract boolean analyzeTokens(List<IToken> tokens, String fieldName, EShallowEntityType entityType,
			boolean isShadowed);

	/** Returns the XPath expression selecting the fields to check, evaluated from the file's root. */
	protected abstract String getFieldSelectionXPath();

	/**
	 * Returns the XPath expression selecting the entities in which usages of a field are searched,
	 * evaluated with the type declaring the field as context node.
	 */
	protected abstract String getProcessedEntitiesXPath();
}
