/*
 * Prepares and uploads instance data as JSON. A caller builds the JSON with CHECKSUM_PLACEHOLDER
 * in it, passes it through insertCheckSum, then hands the result to sendJsonData, which PUTs it to
 * a target URL and only logs failures.
 */
package com.melnevo.index.usage_data;

import com.melnevo.core.rest.client.HttpClientUtils;

import java.io.IOException;
import java.time.Duration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.digest.Digester;

public class InstanceInformationCollectionUtils {

	private static final Logger LOGGER = LogManager.getLogger();
	
	private static final String SIGNATURE_SALT = "SIGNATURE_SALT_PLACEHOLDER";
	private static final Duration TIMEOUT = Duration.ofMinutes(5);
	public static final String CHECKSUM_PLACEHOLDER = "##CHECKSUM-PLACEHOLDER##";

	/**
	 * The MD5 is taken over the salt plus the JSON with all whitespace and every placeholder
	 * removed. For example, {"a": "##CHECKSUM-PLACEHOLDER##"} is hashed as salt + {"a":""}. The
	 * digest then replaces the placeholder in the original, unstripped text, so a receiver can
	 * verify the upload by stripping whitespace and the checksum value.
	 */
	public static String insertCheckSum(String jsonWithChecksumPlaceHolder) {
		String checkSumInput = SIGNATURE_SALT
				+ jsonWithChecksumPlaceHolder.replaceAll("\\s+", "").replace(CHECKSUM_PLACEHOLDER, "");
		String checkSum = Digester.createMD5Digest(checkSumInput);
		return jsonWithChecksumPlaceHolder.replace(CHECKSUM_PLACEHOLDER, checkSum);
	}

	/**
	 * Any status other than 200 and any IOException are logged with a hint about outbound access.
	 * Nothing is thrown, so callers cannot tell whether the upload succeeded. The client uses a
	 * five-minute timeout and is closed by try-with-resources.
	 */
	public static void sendJsonData(String usageInfoJson, String dataType, String targetUrl) {
		String errorSuffix = """
			
			Maybe the outbound connection to %s is not allowed? You can disable this feature in the server settings.""".formatted(targetUrl);
		try (CloseableHttpClient client = HttpClientUtils.createHttpClient(TIMEOUT.toMillis())) {
			HttpPut put = new HttpPut(targetUrl);
			put.setEntity(new StringEntity(usageInfoJson, ContentType.APPLICATION_JSON));
			HttpResponse response = client.execute(put);
	
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LOGGER.error("Failed to upload " + dataType + ": " + response.getStatusLine().toString() + errorSuffix);
			}
		} catch (IOException e) {
			LOGGER.error("Failed to upload " + dataType + ": " + e.getMessage() + errorSuffix, e);
		}
	}
}
