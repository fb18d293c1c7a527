package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/**
 * Builds locations in one file from tokens, entities, offsets and lines. Token and entity offsets
 * refer to the filtered text; locations hold offsets and lines of the unfiltered text. Methods
 * return an empty optional when the region lies outside the text. Elements of Simulink files
 * (blocks, lines, Stateflow nodes and transitions, dictionary entries) are located by their
 * qualified names.
 */
public class LocationBuilderBase {

	private final String uniformPath;
	private final LineOffsetConverter unfilteredLineOffsetConverter;
	private final LineOffsetConverter filteredLineOffsetConverter;
	private final ELanguage language;

	/** Maps offsets of the filtered text to the unfiltered text; null if nothing was filtered. */
	private final @Nullable StringOffsetTransformer offsetTransformer;

	/** Creates the builder for the file with the given path, line converters and language. */
	public LocationBuilderBase(String uniformPath, LineOffsetConverter unfilteredLineOffsetConverter,
			LineOffsetConverter filteredLineOffsetConverter, ELanguage language) {
		this(uniformPath, null, unfilteredLineOffsetConverter, filteredLineOffsetConverter, language);
	}

	/**
	 * Creates the builder for the file with the given path, the transformer from filtered to unfiltered offsets, the
	 * line converters and the language.
	 */
	public LocationBuilderBase(String uniformPath, @Nullable StringOffsetTransformer offsetTransformer,
			LineOffsetConverter unfilteredLineOffsetConverter, LineOffsetConverter filteredLineOffsetConverter,
			ELanguage language) {
		this.uniformPath = uniformPath;
		this.offsetTransformer = offsetTransformer;
		this.unfilteredLineOffsetConverter = unfilteredLineOffsetConverter;
		this.filteredLineOffsetConverter = filteredLineOffsetConverter;
		this.language = language;
	}

	/** Creates a builder for the same file as the given one, for subclasses adding kinds of locations. */
	protected LocationBuilderBase(LocationBuilderBase other) {
		this(other.uniformPath, other.offsetTransformer, other.unfilteredLineOffsetConverter,
				other.filteredLineOffsetConverter, other.language);
	}

	/** Returns the language of the file. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns a location for the whole file. */
	public ElementLocation forElement() {
		return new ElementLocation(uniformPath);
	}

	/** Returns the location of the given token. */
	public Optional<TextRegionLocation> forToken(IToken token) {
		return betweenTokens(token, token);
	}

	/** Returns the location from the first to the last of the given tokens. */
	public Optional<TextRegionLocation> forTokens(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return Optional.empty();
		}
		return betweenTokens(tokens.get(0), tokens.get(tokens.size() - 1));
	}

	/** Returns the location from the start of the first to the end of the last token. */
	public Optional<TextRegionLocation> betweenTokens(IToken startToken, IToken endToken) {
		return betweenOffsets(startToken.getOffset(), endToken.getEndOffset());
	}

	/** Returns the location of the given entity. */
	public Optional<TextRegionLocation> forEntity(ShallowEntity entity) {
		return betweenOffsets(entity.getStartOffset(), entity.getEndOffset());
	}

	/** Returns the location of the first line of the given entity. */
	public Optional<TextRegionLocation> forEntityFirstLine(ShallowEntity entity) {
		return forEntityFirstLine(entity, ETextViewOption.FILTERED_CONTENT);
	}

	/** Returns the location of the first line of the given entity, in the given text view. */
	public Optional<TextRegionLocation> forEntityFirstLine(ShallowEntity entity, ETextViewOption view) {
		return forLine(entity.getStartLine(), view);
	}

	/** Returns the location of the given 1-based line of the filtered text. */
	public Optional<TextRegionLocation> forLine(int line) {
		return forLine(line, ETextViewOption.FILTERED_CONTENT);
	}

	/** Returns the location of the given 1-based line of the given text view. */
	public Optional<TextRegionLocation> forLine(int line, ETextViewOption view) {
		return betweenLines(line, line, view);
	}

	/** Returns the location from the start of the first to the end of the last 1-based line. */
	public Optional<TextRegionLocation> betweenLines(int startLine, int endLine) {
		return betweenLines(startLine, endLine, ETextViewOption.FILTERED_CONTENT);
	}

	/**
	 * Returns the location from the start of the first to the end of the last 1-based line of the
	 * given text view.
	 */
	public Optional<TextRegionLocation> betweenLines(int startLine, int endLine, ETextViewOption view) {
		LineOffsetConverter converter = converterFor(view);
		if (!converter.isValidLine(startLine) || !converter.isValidLine(endLine) || startLine > endLine) {
			return Optional.empty();
		}
		int startOffset = converter.getOffset(startLine);
		// The end offset is inclusive: the last character before the next line's start.
		int endOffset = Math.max(startOffset, converter.getOffset(endLine + 1) - 2);
		return betweenOffsets(startOffset, endOffset, view);
	}

	/** Returns the location between the given offsets (end inclusive) of the filtered text. */
	public Optional<TextRegionLocation> betweenOffsets(int startOffset, int endOffset) {
		return betweenOffsets(startOffset, endOffset, ETextViewOption.FILTERED_CONTENT);
	}

	/** Returns the location between the given offsets (end inclusive) of the given text view. */
	public Optional<TextRegionLocation> betweenOffsets(int startOffset, int endOffset, ETextViewOption view) {
		LineOffsetConverter converter = converterFor(view);
		int textLength = converter.getOffset(converter.getLineCount() + 1) - 1;
		if (startOffset < 0 || endOffset < startOffset || endOffset > textLength) {
			return Optional.empty();
		}
		if (view == ETextViewOption.FILTERED_CONTENT && offsetTransformer != null) {
			startOffset = offsetTransformer.getUnfilteredOffset(startOffset);
			endOffset = offsetTransformer.getUnfilteredOffset(endOffset);
		}
		return Optional.of(new TextRegionLocation(uniformPath, startOffset, endOffset,
				unfilteredLineOffsetConverter.getLine(startOffset), unfilteredLineOffsetConverter.getLine(endOffset)));
	}

	/**
	 * Returns the location of the given block (or model, or chart block) by its qualified name,
	 * the block path from the model on.
	 */
	public QualifiedNameLocation forSimulinkBlock(SimulinkBlock block) {
		return new QualifiedNameLocation(block.buildQualifiedName(), uniformPath);
	}

	/**
	 * Returns the location of the given line: the block (subsystem or model) the line is drawn in,
	 * with the line's name as signal name if the line has one.
	 */
	public QualifiedNameLocation forSimulinkLine(SimulinkLine line) {
		return new QualifiedNameLocation(line.getContainer().buildQualifiedName(), uniformPath, false,
				line.getName().map(List::of).orElse(List.of()));
	}

	/**
	 * Returns the location of the given Stateflow node (state, junction ...): the chart block's
	 * qualified name followed by the node's Stateflow ID.
	 */
	public QualifiedNameLocation forStateflowNode(StateflowNodeBase node) {
		return new QualifiedNameLocation(node.buildQualifiedName(), uniformPath);
	}

	/**
	 * Returns the location of the given Stateflow transition: the chart block's qualified name
	 * followed by the transition's Stateflow ID.
	 */
	public QualifiedNameLocation forStateflowTransition(StateflowTransition transition) {
		return new QualifiedNameLocation(transition.buildQualifiedName(), uniformPath);
	}

	/** Returns the location of the given entry of the data dictionary file by the entry's name. */
	public QualifiedNameLocation forSimulinkDataDictionaryEntry(ISimulinkDataDictionaryEntry entry) {
		return new QualifiedNameLocation(entry.getName(), uniformPath);
	}

	private LineOffsetConverter converterFor(ETextViewOption view) {
		if (view == ETextViewOption.UNFILTERED_CONTENT) {
			return unfilteredLineOffsetConverter;
		}
		return filteredLineOffsetConverter;
	}
}
