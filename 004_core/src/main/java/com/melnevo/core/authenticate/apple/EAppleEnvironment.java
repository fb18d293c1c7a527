package com.melnevo.core.authenticate.apple;

/**
 * Enum representing the two environments available: UAT and PROD.
 */
public enum EAppleEnvironment {
	UAT("https://tracker-uat.example", "https://identity-uat.example"),
	/**
	 * PROD reuses the public constant, but UAT repeats its literal instead of using
	 * RADAR_UAT_BASE_URL; the two have to be kept in sync by hand.
	 */
	PROD(RadarBaseUrls.RADAR_PRODUCTION_URL, "https://identity.example");
	private final String radarBaseUrl;
	private final String idmsBaseUrl;

	EAppleEnvironment(String radarBaseUrl, String idmsBaseUrl) {
		this.radarBaseUrl = radarBaseUrl;
		this.idmsBaseUrl = idmsBaseUrl;
	}

	public String getRadarBaseUrl() {
		return radarBaseUrl;
	}

	public String getIdmsBaseUrl() {
		return idmsBaseUrl;
	}

	/**
	 * Container class to make the radar base Urls public
	 */
	public static class RadarBaseUrls {


		/**
		 * The base url to be used for the radar when it is set to testing mode.
		 */
		public static final String RADAR_UAT_BASE_URL = "https://tracker-uat.example";

		/**
		 * The base url to be used for the radar when it is set to production mode.
		 */
		public static final String RADAR_PRODUCTION_URL = "https://tracker.example";

	}
}
