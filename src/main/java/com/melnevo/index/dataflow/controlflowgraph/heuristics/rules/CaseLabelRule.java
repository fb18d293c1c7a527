package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The rule of the case labels of a switch body. It consumes the rest of the body: the labels split it into sections.
 * The case labels become a chain of condition nodes (the label value as condition): the yes branch of each leads to
 * its section, the no branch to the next case label; after the last case label the control flow goes to the section
 * of the default label, or leaves the switch if there is none. A section falls through to the next one if fall
 * through is allowed and the section does not end with a break, return or throw statement; sections of labels ending
 * with an arrow never fall through.
 */
public class CaseLabelRule implements IControlFlowRule {

	/** Whether a section may fall through to the next one. */
	private final boolean allowFallThrough;

	/** Matches the case labels. */
	private final IShallowEntityMatcher caseMatcher;

	/** Matches the default labels. */
	private final IShallowEntityMatcher defaultMatcher;

	/** Matches break statements. */
	private final IShallowEntityMatcher breakMatcher;

	/** Matches return and throw statements. */
	private final IShallowEntityMatcher returnOrThrowMatcher;

	/** The keyword that starts a case label. */
	private final String caseKeyword;

	/** The token that ends a case label. */
	private final String labelTerminator;

	/** Constructor. */
	public CaseLabelRule(boolean allowFallThrough, IShallowEntityMatcher caseMatcher,
			IShallowEntityMatcher defaultMatcher, IShallowEntityMatcher breakMatcher,
			IShallowEntityMatcher returnOrThrowMatcher, String caseKeyword, String labelTerminator) {
		this.allowFallThrough = allowFallThrough;
		this.caseMatcher = caseMatcher;
		this.defaultMatcher = defaultMatcher;
		this.breakMatcher = breakMatcher;
		this.returnOrThrowMatcher = returnOrThrowMatcher;
		this.caseKeyword = caseKeyword;
		this.labelTerminator = labelTerminator;
	}

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		List<ShallowEntity> labels = new ArrayList<>();
		List<List<ShallowEntity>> sections = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (isLabel(entity) || labels.isEmpty()) {
				labels.add(entity);
				sections.add(new ArrayList<>());
			} else {
				sections.get(sections.size() - 1).add(entity);
			}
		}

		ControlFlowNode entry = null;
		ControlFlowNode openNoBranch = null;
		ControlFlowNode defaultSectionStart = null;
		List<ControlFlowNode> fallThroughNodes = new ArrayList<>();
		List<ControlFlowNode> exits = new ArrayList<>();
		for (int i = 0; i < labels.size(); i++) {
			ShallowEntity label = labels.get(i);
			List<IToken> labelTokens = label.ownStartTokens();
			ControlFlowNode sectionStart;
			if (caseMatcher.matches(label)) {
				ControlFlowNode labelNode = context.createNode(extractLabelValue(labelTokens), true);
				if (entry == null) {
					entry = labelNode;
				} else {
					ControlFlowNode.link(openNoBranch, labelNode);
				}
				sectionStart = context.createBranch(labelNode, true);
				openNoBranch = context.createBranch(labelNode, false);
			} else {
				sectionStart = context.createNode(labelTokens, false);
				if (defaultMatcher.matches(label)) {
					defaultSectionStart = sectionStart;
				}
			}
			for (ControlFlowNode fallThroughNode : fallThroughNodes) {
				ControlFlowNode.link(fallThroughNode, sectionStart);
			}

			List<ShallowEntity> section = sections.get(i);
			Result body = RuleUtils.transformInNewScope(creator, context, section);
			ControlFlowNode.link(sectionStart, body.getEntryNode());
			boolean endsSection = !section.isEmpty() && (breakMatcher.matches(CollectionUtils.getLast(section))
					|| returnOrThrowMatcher.matches(CollectionUtils.getLast(section)));
			boolean arrowLabel = !labelTokens.isEmpty()
					&& CollectionUtils.getLast(labelTokens).getType() == ETokenType.ARROW;
			if (allowFallThrough && !endsSection && !arrowLabel && i < labels.size() - 1) {
				fallThroughNodes = body.getExitNodes();
			} else {
				fallThroughNodes = List.of();
				exits.addAll(body.getExitNodes());
			}
		}

		if (openNoBranch != null) {
			if (defaultSectionStart != null) {
				ControlFlowNode.link(openNoBranch, defaultSectionStart);
			} else {
				exits.add(openNoBranch);
			}
		}
		if (entry == null) {
			// only a default label: the control flow always enters its section
			entry = context.createSyntheticNode();
			if (defaultSectionStart != null) {
				ControlFlowNode.link(entry, defaultSectionStart);
			} else {
				exits.add(entry);
			}
		}
		return new Result(entities.size(), entry, exits);
	}

	/** Returns whether the entity is a case or default label. */
	private boolean isLabel(ShallowEntity entity) {
		return caseMatcher.matches(entity) || defaultMatcher.matches(entity);
	}

	/** Returns the tokens between the case keyword and the label terminator (or arrow). */
	private List<IToken> extractLabelValue(List<IToken> labelTokens) {
		int start = 0;
		if (!labelTokens.isEmpty() && labelTokens.get(0).getText().equals(caseKeyword)) {
			start = 1;
		}
		int end = labelTokens.size();
		if (end > start && (CollectionUtils.getLast(labelTokens).getText().equals(labelTerminator)
				|| CollectionUtils.getLast(labelTokens).getType() == ETokenType.ARROW)) {
			end--;
		}
		return labelTokens.subList(start, end);
	}
}
