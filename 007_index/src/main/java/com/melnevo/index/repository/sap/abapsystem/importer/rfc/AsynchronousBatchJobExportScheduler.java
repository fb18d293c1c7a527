/*
 * Schedules a system-wide export as a batch job through /CQSE/SCHEDULE_BTC_TS_EXPORT, always in
 * full update mode. Parameter setup sends the shared export parameters plus a fresh 16-byte job
 * id. scheduleBatchJob runs the call, rejects any non-empty error message, and joins the job name
 * and count. getJobUnitId returns the hex form of the id sent in the latest call.
 */
package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.importer.EUpdateMode;

import jakarta.xml.bind.DatatypeConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Triggers a system-wide data export as JOB.
 */
public class AsynchronousBatchJobExportScheduler extends AbapExportRfcFunctionExecutorBase {

	private static final String IMPORT_PARAMETER_JOB_ID = "I_JOB_ID";

	private static final String EXPORT_PARAMETER_JOB_NAME = "E_JOB_NAME";
	private static final String EXPORT_PARAMETER_JOB_COUNT = "E_JOB_COUNT";
	private static final String EXPORT_PARAMETER_JOB_ERROR_MESSAGE = "E_ERROR_MESSAGE";

	private byte[] jobUnitId;

	/**
	 * Constructor.
	 */
	public AsynchronousBatchJobExportScheduler(String configurationId, AbapSystemDescription abapSystemDescription,
											   GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId) {
		// Because FULL is fixed here, the full-export flag is always sent as true, and all-object
		// paths follow the description's setting alone.
		super(configurationId, "/CQSE/SCHEDULE_BTC_TS_EXPORT", abapSystemDescription, globalSapOption,
				exportHistoryId, EUpdateMode.FULL);
	}

	@Override
	protected void setImportParameters() {
		super.setImportParameters();

		// A new id is generated each time parameters are set, that is, on every
		// executeRfcFunction, so the field always holds the id of the latest call.
		jobUnitId = createJobUnitId();
		setImportParameter(IMPORT_PARAMETER_JOB_ID, jobUnitId);
	}

	/**
	 * Generates a unique 16-byte ID from a random UUID in big-endian order.
	 */
	private static byte[] createJobUnitId() {
		UUID uuid = UUID.randomUUID();
		byte[] uuidBytes = new byte[16];

		// Two putLong calls fill bytes 0-7 with the most significant half and bytes 8-15 with the
		// least significant half, each highest byte first.
		ByteBuffer.wrap(uuidBytes).order(ByteOrder.BIG_ENDIAN)
				.putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits());
		return uuidBytes;
	}

	public String scheduleBatchJob() throws SapSystemCommunicationException {
		executeRfcFunction();

		String errorMessage = getStringExportParameter(EXPORT_PARAMETER_JOB_ERROR_MESSAGE);
		// A null or empty message counts as success, and only other text aborts with an exception.
		if (!StringUtils.isEmpty(errorMessage)) {
			throw new SapSystemCommunicationException(
					"An error occurred when trying to schedule a batch job export: " + errorMessage);
		}

		// For example, job name "EXPORT" and count "00001" give "EXPORT-00001".
		return getStringExportParameter(EXPORT_PARAMETER_JOB_NAME) + "-" +
				getStringExportParameter(EXPORT_PARAMETER_JOB_COUNT);
	}

	/**
	 * Returns the identifier of the export job. The content is only valid if the
	 * job was scheduled successfully.
	 */
	public String getJobUnitId() {
		// The id exists only after a call has set parameters. Its 16 bytes print as 32 hex
		// characters.
		return DatatypeConverter.printHexBinary(jobUnitId);
	}
}
