package com.melnevo.index.gitbridge.abap.code_inspector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorMessageType;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorTestType;

/**
 * Holds all data from a Code Inspector results file and provides methods to
 * access the data.
 */
public class CodeInspectorData {

	// property names from the Code Inspector results export XML
	private static final String INSPECID_PROPERTY = "INSPECID";

	/**
	 * The JSON keys below are the same as the export's column names, so serialized results keep
	 * the export naming.
	 */
	private static final String INSPECVERS_PROPERTY = "INSPECVERS";

	private static final String CIUSER_PROPERTY = "CIUSER";

	private static final String OBJTYPE_PROPERTY = "OBJTYPE";

	private static final String OBJNAME_PROPERTY = "OBJNAME";

	private static final String TEST_PROPERTY = "TEST";

	private static final String ERRCNT_PROPERTY = "ERRCNT";

	private static final String CONSECCNT_PROPERTY = "CONSECCNT";

	private static final String SOBJNAME_PROPERTY = "SOBJNAME";

	private static final String SOBJTYPE_PROPERTY = "SOBJTYPE";

	private static final String LINE_PROPERTY = "LINE";

	private static final String COL_PROPERTY = "COL";

	private static final String KIND_PROPERTY = "KIND";

	private static final String CODE_PROPERTY = "CODE";

	private static final String PARAM1_PROPERTY = "PARAM1";

	private static final String PARAM2_PROPERTY = "PARAM2";

	private static final String PARAM3_PROPERTY = "PARAM3";

	private static final String TEXT_PROPERTY = "TEXT";

	private static final String PARAM4_PROPERTY = "PARAM4";

	/** ID given to SCI check. */
	@JsonProperty(INSPECID_PROPERTY)
	private final String elementId;

	/** Version of the SCI check. */
	@JsonProperty(INSPECVERS_PROPERTY)
	private final String elementVersion;

	/** User responsible for the SCI finding. */
	@JsonProperty(CIUSER_PROPERTY)
	private final String responsibleUser;

	/** Type of ABAP object the SCI finding is associated with. */
	@JsonProperty(OBJTYPE_PROPERTY)
	private final String objectType;

	/** Name of ABAP object the SCI finding is associated with. */
	@JsonProperty(OBJNAME_PROPERTY)
	private final String objectName;

	/** Object type name used in the SCI configuration. */
	@JsonProperty(TEST_PROPERTY)
	private final String objectTypeName;

	/** Cumulative error counter for long-text messages. */
	@JsonProperty(ERRCNT_PROPERTY)
	private final int cumulativeErrorCounter;

	/** Consecutive message counter for long-text messages. */
	@JsonProperty(CONSECCNT_PROPERTY)
	private final int consecutiveLongMessageCounter;

	/** Include of ABAP object the SCI finding is associated with. */
	@JsonProperty(SOBJNAME_PROPERTY)
	private final String sObjectName;

	/** Object type, same as OBJECT or TADIR_TYP related to SOBJNAME. */
	@JsonProperty(SOBJTYPE_PROPERTY)
	private final String sObjectType;

	/** Line number within the include the SCI finding belongs to. */
	@JsonProperty(LINE_PROPERTY)
	private final int lineNumber;

	/** Column number within the line the SCI finding belongs to. */
	@JsonProperty(COL_PROPERTY)
	private final int columnNumber;

	/** Message type (errors, warning, information or error in tests). */
	@JsonProperty(KIND_PROPERTY)
	private final String messageType;

	/** Message ID. */
	@JsonProperty(CODE_PROPERTY)
	private final String messageId;

	/**
	 * Placeholder values for the message text; with the other parameters they go into the built
	 * message.
	 */
	@JsonProperty(PARAM1_PROPERTY)
	private final String param1;

	@JsonProperty(PARAM2_PROPERTY)
	private final String param2;

	@JsonProperty(PARAM3_PROPERTY)
	private final String param3;

	@JsonProperty(PARAM4_PROPERTY)
	private final String param4;

	/** Short text describing the finding or long text describing the finding. */
	@JsonProperty(TEXT_PROPERTY)
	private final String messageText;

	/** Extended property of this class. */
	@JsonProperty("testType")
	private final ECodeInspectorTestType testType;

	/** Extended property of this class. */
	@JsonProperty("findingTypeId")
	private final String findingTypeId;

	/**
	 * Extended property of this class. Built from the message text and the
	 * message parameters.
	 */
	@JsonProperty("message")
	private final String message;

	/** Extended property of this class. */
	@JsonProperty(value = "startLine")
	private int startLine;

	/** Creates the data from the Code Inspector properties. */
	@JsonCreator
	public CodeInspectorData(@JsonProperty(INSPECID_PROPERTY) String inspecid,
			@JsonProperty(INSPECVERS_PROPERTY) String inspecvers,
			@JsonProperty(CIUSER_PROPERTY) String ciuser,
			@JsonProperty(OBJTYPE_PROPERTY) String objtype,
			@JsonProperty(OBJNAME_PROPERTY) String objname,
			@JsonProperty(TEST_PROPERTY) String test, @JsonProperty(ERRCNT_PROPERTY) int errcnt,
			@JsonProperty(CONSECCNT_PROPERTY) int conseccnt,
			@JsonProperty(SOBJNAME_PROPERTY) String sobjname,
			@JsonProperty(SOBJTYPE_PROPERTY) String sobjtype, @JsonProperty(LINE_PROPERTY) int line,
			@JsonProperty(COL_PROPERTY) int col, @JsonProperty(KIND_PROPERTY) String kind,
			@JsonProperty(CODE_PROPERTY) String code, @JsonProperty(PARAM1_PROPERTY) String param1,
			@JsonProperty(PARAM2_PROPERTY) String param2,
			@JsonProperty(PARAM3_PROPERTY) String param3,
			@JsonProperty(PARAM4_PROPERTY) String param4,
			@JsonProperty(TEXT_PROPERTY) String text) {
		this.elementId = inspecid;
		this.elementVersion = inspecvers;
		this.responsibleUser = ciuser;
		this.objectType = objtype;
		this.objectName = objname;
		this.objectTypeName = test;
		this.cumulativeErrorCounter = errcnt;
		this.consecutiveLongMessageCounter = conseccnt;
		this.sObjectName = sobjname;
		this.sObjectType = sobjtype;
		this.lineNumber = line;
		this.columnNumber = col;
		this.messageType = kind;
		this.messageId = code;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
		this.messageText = text;

		// Until addElementOffset is called, startLine equals the raw line number from the export,
		// so findings without an include or section offset keep their exported line.
		this.startLine = lineNumber;

		// The test type must be set before message and findingTypeId are built, because both
		// builders take it as input.
		this.testType = ECodeInspectorTestType.valueOfOrUnkown(objectTypeName);
		this.message = CodeInspectorUtils.buildFindingsMessage(testType, code, text, param1, param2,
				param3, param4);
		// ECodeInspectorMessageType.valueOf throws IllegalArgumentException for a KIND that is no
		// enum constant, and for a null KIND it throws too, so every record needs a known message
		// type or construction fails.
		this.findingTypeId = CodeInspectorUtils.buildRuleId(testType, test, code,
				ECodeInspectorMessageType.valueOf(messageType));
	}

	/**
	 * Sets the {@link #startLine} of this finding to its line number plus the
	 * given offset. This may apply for findings associated with method includes
	 * or class sections (e.g. private section).
	 */
	public void addElementOffset(int offset) {
		// The offset is always added to lineNumber, never to the current startLine, so repeated
		// calls replace each other instead of adding up. For example, line 5 with offset 10 and
		// then offset 3 gives a startLine of 8, not 18.
		this.startLine = lineNumber + offset;
	}

	/** ID given to SCI check. */
	public String getElementId() {
		return elementId;
	}

	/** Version of the SCI check. */
	public String getElementVersion() {
		return elementVersion;
	}

	/** User responsible for the SCI finding. */
	public String getResponsibleUser() {
		return responsibleUser;
	}

	/** Type of ABAP object the SCI finding is associated with. */
	public String getObjectType() {
		return objectType;
	}

	/** Name of ABAP object the SCI finding is associated with. */
	public String getObjectName() {
		return objectName;
	}

	/** Object type name used in the SCI configuration. */
	public String getObjectTypeName() {
		return objectTypeName;
	}

	/** Cumulative error counter for long-text messages. */
	public int getCumulativeErrorCounter() {
		return cumulativeErrorCounter;
	}

	/** Consecutive message counter for long-text messages. */
	public int getConsecutiveLongMessageCounter() {
		return consecutiveLongMessageCounter;
	}

	/** Include of ABAP object the SCI finding is associated with. */
	public String getsObjectName() {
		return sObjectName;
	}

	/** Object type, same as OBJECT or TADIR_TYP related to SOBJNAME. */
	public String getsObjectType() {
		return sObjectType;
	}

	/** Line number within the include the SCI finding belongs to. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Column number within the line the SCI finding belongs to. */
	public int getColumnNumber() {
		return columnNumber;
	}

	/** Message type (errors, warning, information or error in tests). */
	public String getMessageType() {
		return messageType;
	}

	/** Message ID. */
	public String getMessageId() {
		return messageId;
	}

	public String getParam1() {
		return param1;
	}

	public String getParam2() {
		return param2;
	}

	public String getParam3() {
		return param3;
	}

	public String getParam4() {
		return param4;
	}

	/** Short text describing the finding or long text describing the finding. */
	public String getMessageText() {
		return messageText;
	}

	/** Test type derived from the object type name. */
	public ECodeInspectorTestType getTestType() {
		return testType;
	}

	/**
	 * Extended property of this class. Combination of object type name, message
	 * ID and message type.
	 */
	public String getFindingTypeId() {
		return findingTypeId;
	}

	/** Extended property of this class describing the finding. */
	public String getMessage() {
		return message;
	}

	/** Start line of the finding, including any added offset. */
	public int getStartLine() {
		return startLine;
	}

	/**
	 * An extended check can fail and then it is reported as an internal error.
	 * This method returns true if this is such an error.
	 */
	public boolean isFailedExecutionOfExtendedCheck() {
		// Only extended checks can report a failed execution, so the message code is not checked
		// for other test types.
		if (!testType.isExtendedCheck()) {
			return false;
		}
		// The message ID is compared exactly against the codes "0000" and "0033", so a code
		// without its leading zeros does not count as a failure.
		return CodeInspectorGitUtils.FAILED_EXTENDED_CHECK_MESSAGE_CODES.contains(getMessageId());
	}

}
