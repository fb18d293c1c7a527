package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import jakarta.xml.bind.DatatypeConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Schedules a background job on the ABAP system
 */
public class AsynchronousBatchJobExportScheduler extends AbapExportRfcFunctionExecutorBase {

	/** The import parameter for the job id. */
	private static final String IMPORT_PARAMETER_JOB_ID = "I_JOB_ID";

	/** The export parameter for the job name. */
	private static final String EXPORT_PARAMETER_JOB_NAME = "E_JOB_NAME";

	/** The export parameter for the job count. */
	private static final String EXPORT_PARAMETER_JOB_COUNT = "E_JOB_COUNT";

	/** The export parameter for an error message. */
	private static final String EXPORT_PARAMETER_JOB_ERROR_MESSAGE = "E_ERROR_MESSAGE";

	/**
	 * Assigned while parameters are set, so it stays null until the function is executed.
	 */
	private byte[] jobUnitId;

	public AsynchronousBatchJobExportScheduler(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId) {
		// Background exports always run as full exports.
		super(configurationId, "/CQSE/SCHEDULE_BTC_TS_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId,
				EUpdateMode.FULL);
	}

	/** {@inheritDoc} */
	@Override
	protected void setImportParameters() {
		// Common export parameters are set first, then the job id is added.
		super.setImportParameters();
		// A new id is generated on each execution, so repeated calls schedule distinct units.
		jobUnitId = createJobUnitId();
		setImportParameter(IMPORT_PARAMETER_JOB_ID, jobUnitId);
	}

	private static byte[] createJobUnitId() {
		UUID uuid = UUID.randomUUID();
		byte[] uuidBytes = new byte[16];
		// Both UUID halves in big-endian order fill exactly 16 bytes, most significant half first.
		ByteBuffer.wrap(uuidBytes).order(ByteOrder.BIG_ENDIAN).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits());
		return uuidBytes;
	}

	/**
	 * Schedules a batch job on the ABAP system. Returns the name of the scheduled job
	 * <code>jobName-jobCount</code>.
	 */
	public String scheduleBatchJob() throws SapSystemCommunicationException {
		executeRfcFunction();

		String errorMessage = getStringExportParameter(EXPORT_PARAMETER_JOB_ERROR_MESSAGE);
		// A non-empty error message means scheduling failed, even though the RFC call itself
		// succeeded.
		if (!StringUtils.isEmpty(errorMessage)) {
			throw new SapSystemCommunicationException("An error occurred when trying to schedule a batch job export: " + errorMessage);
		}

		// For example, job name EXPORT and count 0815 give "EXPORT-0815".
		return getStringExportParameter(EXPORT_PARAMETER_JOB_NAME) + "-" +
				getStringExportParameter(EXPORT_PARAMETER_JOB_COUNT);
	}

	public String getJobUnitId() {
		// Hex of the 16 bytes gives a 32-character upper-case string; calling this before
		// scheduling fails because the id is still null.
		return DatatypeConverter.printHexBinary(jobUnitId);
	}
}
