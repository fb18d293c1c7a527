package com.melnevo.index.report.findbugs;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.XMLReaderBase;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * Reads a FindBugs/SpotBugs XML report (a {@code BugCollection}) and hands each bug instance to the subclass: as a
 * finding on the lines of its source locations (the primary ones first), or, if no location with lines yields a
 * finding, as a finding on the file of its class. The message is the long message of the bug instance, else its
 * short message, else its bug type.
 */
public abstract class FindBugsReportConsumerBase
		extends XMLReaderBase<EFindBugsElement, EFindBugsAttribute, SolmeRioException> {

	/** Constructor. */
	protected FindBugsReportConsumerBase(String reportContent) {
		super(reportContent, EFindBugsAttribute.class);
	}

	/** Reads the report. */
	public void load() throws SolmeRioException {
		parseAndWrapExceptions();
		processDecendantElements(new BugInstanceProcessor());
	}

	/** Creates a finding for the whole file at the given source path. */
	protected abstract void createFileFinding(String findbugsRule, String message, String sourcePath)
			throws SolmeRioException;

	/**
	 * Creates a finding for the given lines of the file at the given source path. Returns whether a finding was
	 * created.
	 */
	protected abstract boolean createRegionFinding(String sourcePath, String findbugsRule, String message,
			Integer startLine, Integer endLine) throws SolmeRioException;

	/** A source location read from the report. */
	private record SourceLine(@Nullable String sourcePath, @Nullable Integer startLine, @Nullable Integer endLine,
			boolean primary) {
	}

	/** Processor of the bug instances. */
	private class BugInstanceProcessor implements IXMLElementProcessor<EFindBugsElement, SolmeRioException> {

		@Override
		public EFindBugsElement getTargetElement() {
			return EFindBugsElement.BugInstance;
		}

		@Override
		public void process() throws SolmeRioException {
			String type = getStringAttribute(EFindBugsAttribute.type);
			if (type == null) {
				return;
			}
			String message = getChildText(EFindBugsElement.LongMessage);
			if (message == null) {
				message = getChildText(EFindBugsElement.ShortMessage);
			}
			if (message == null) {
				message = type;
			}
			message = message.trim();

			List<SourceLine> sourceLines = new ArrayList<>();
			processChildElements(new SourceLineProcessor(sourceLines));
			List<SourceLine> classSourceLines = new ArrayList<>();
			processChildElements(new ClassProcessor(classSourceLines));

			// primary locations first
			sourceLines.sort((first, second) -> Boolean.compare(second.primary(), first.primary()));
			for (SourceLine sourceLine : sourceLines) {
				if (sourceLine.sourcePath() != null && sourceLine.startLine() != null && sourceLine.endLine() != null
						&& createRegionFinding(sourceLine.sourcePath(), type, message, sourceLine.startLine(),
						sourceLine.endLine())) {
					return;
				}
			}
			sourceLines.addAll(classSourceLines);
			for (SourceLine sourceLine : sourceLines) {
				if (sourceLine.sourcePath() != null) {
					createFileFinding(type, message, sourceLine.sourcePath());
					return;
				}
			}
		}
	}

	/** Processor of the class of a bug instance, collecting its source locations. */
	private class ClassProcessor implements IXMLElementProcessor<EFindBugsElement, SolmeRioException> {

		private final List<SourceLine> sourceLines;

		private ClassProcessor(List<SourceLine> sourceLines) {
			this.sourceLines = sourceLines;
		}

		@Override
		public EFindBugsElement getTargetElement() {
			return EFindBugsElement.Class;
		}

		@Override
		public void process() throws SolmeRioException {
			processChildElements(new SourceLineProcessor(sourceLines));
		}
	}

	/** Processor of source locations, collecting them. */
	private class SourceLineProcessor implements IXMLElementProcessor<EFindBugsElement, SolmeRioException> {

		private final List<SourceLine> sourceLines;

		private SourceLineProcessor(List<SourceLine> sourceLines) {
			this.sourceLines = sourceLines;
		}

		@Override
		public EFindBugsElement getTargetElement() {
			return EFindBugsElement.SourceLine;
		}

		@Override
		public void process() {
			sourceLines.add(new SourceLine(getStringAttribute(EFindBugsAttribute.sourcepath),
					getLine(EFindBugsAttribute.start), getLine(EFindBugsAttribute.end),
					Boolean.parseBoolean(getStringAttribute(EFindBugsAttribute.primary))));
		}

		/** Returns the line in the given attribute, or {@code null} if there is none. */
		private @Nullable Integer getLine(EFindBugsAttribute attribute) {
			String value = getStringAttribute(attribute);
			if (value == null) {
				return null;
			}
			try {
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
