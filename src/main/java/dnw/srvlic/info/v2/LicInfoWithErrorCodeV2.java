/*
 * Pairs a verification code with the license that produced it, so callers check the code before
 * they read the info; both fields are fixed at construction.
 */
package dnw.srvlic.info.v2;

/**
 * The result of a verification: the license info, null unless the code is E0, and the code.
 */
public class LicInfoWithErrorCodeV2 {

	private LicInfoV2 licenseInfo;
	private LicVeriErrorCodeV2 errorCode;

	public LicInfoWithErrorCodeV2(LicInfoV2 licenseInfo,
			LicVeriErrorCodeV2 errorCode) {
		this.licenseInfo = licenseInfo;
		this.errorCode = errorCode;
	}

	public LicInfoV2 getLicenseInfo() {
		return licenseInfo;
	}

	public LicVeriErrorCodeV2 getErrorCode() {
		return errorCode;
	}
}
