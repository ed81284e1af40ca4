/*
 * Checks a Base64 license string against a comma-separated server key and returns the decoded
 * license info with a result code. getLicenseInfo first runs validateLicense as a full pass:
 * envelope decode, RSA signature check over the encrypted payload, Blowfish decryption with the
 * decoded server keys, and server-key comparison. It then checks the clock and repeats the decode,
 * signature and decryption steps to obtain the LicInfoV2 it returns. verifyLicense initialises the
 * RSA public key on every call before checking. Nothing is shared between calls besides the logger
 * and the fixed clock bound.
 */
package dnw.srvlic.licver.v2;

import dnw.srvlic.crypto.Base64Coder;
import dnw.srvlic.crypto.BlowFishCoder;
import dnw.srvlic.crypto.RSACoder;
import dnw.srvlic.info.LicEnvelope;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.info.v2.LicVeriErrorCodeV2;
import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class LicVerifierV2 {
	private static final Logger LOG = Logger
			.getLogger("org.apache.hadoop.util.StringUtils");

	/**
	 * Lower bound in epoch milliseconds; a clock reading below it fails with E4.
	 */
	private static final long LEGAL_TIME = 1388505600000L;

	public static LicInfoWithErrorCodeV2 getLicenseInfo(String licenseString,
			String serverKey) {
		return getLicenseInfo(licenseString, serverKey, null);
	}

	/**
	 * Returns null info with E1 for empty input or any decode, signature, key or decryption
	 * failure, E2 when validateLicense fails, E4 for a clock before LEGAL_TIME, E3 for a serial
	 * mismatch, and the info with E0 otherwise. A null or empty serialNumber skips the serial
	 * check, which is how the two-argument overload behaves.
	 */
	public static LicInfoWithErrorCodeV2 getLicenseInfo(String licenseString,
			String serverKey, String serialNumber) {
		// 1. validate the server key and license giving in
		if (!checkServerkeyLicense(licenseString, serverKey)) {
			LOG.warn("WARNING: License or server key is invalid. License: ["
					+ licenseString + "]");
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}

		// 2.1 validate the license integrity
		if (!validateLicense(licenseString, serverKey)) {
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E2);
		}

		// 2.2 validate the license time
		if (System.currentTimeMillis() < LEGAL_TIME) {
			LOG.warn("WARNGING: Current cluster time is not legal.");
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E4);
		}

		// 3.1 Base64 decode the license envelope
		byte[] licenseEnvelopeByte = null;
		try {
			licenseEnvelopeByte = Base64Coder.base64Decoder(licenseString);
		} catch (IOException e) {
			LOG.warn("WARNGING: Decode license failed with " + e.toString());
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}

		// 3.2 byteToObject to get LicEnvelope
		LicEnvelope le = (LicEnvelope) LicUtils
				.bytesToObject(licenseEnvelopeByte);

		// 3.3 Verify the signature
		if (!verifyLicense(le.getLicenseInfoBFBytes(), le.getSignBytes())) {
			LOG.warn("WARNING: Verify license failed with sign.");
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}

		// 4.1 Get server key bytes
		List<byte[]> serverKeyBytesList = null;
		try {
			serverKeyBytesList = LicUtils.resolveMultiServerKey(serverKey);
		} catch (IOException e) {
			LOG.warn("WARNING: Resolve multi server key failed with "
					+ e.toString());
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}

		// 4.2 Blowfish decrypt to get LicenseInfo
		if (serverKeyBytesList != null && serverKeyBytesList.size() != 0) {
			byte[] LicenseInfoBytes = null;
			try {
				LicenseInfoBytes = BlowFishCoder.blowFishDecrypt(
						serverKeyBytesList, le.getLicenseInfoBFBytes());
			} catch (Exception e) {
				LOG.warn("WARNGING: Decrypt the license with server key failed with "
						+ e.toString());
				return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
			}

			// 5.1 byteToObject to get LicenseInfo
			LicInfoV2 licenseInfo = (LicInfoV2) LicUtils
					.bytesToObject(LicenseInfoBytes);

			// 5.2 Check the serial number only when one is given
			if (serialNumber != null && serialNumber.length() > 0
					&& !serialNumber.equals(licenseInfo.getSerialNumber())) {
				LOG.warn("WARNING: Verify failed. The license's SerialNumber["
						+ licenseInfo.getSerialNumber() + "]"
						+ " is mismatched with Serial Number[" + serialNumber
						+ "].");
				return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E3);
			}

			// Only this path returns non-null info.
			return new LicInfoWithErrorCodeV2(licenseInfo,
					LicVeriErrorCodeV2.E0);
		} else {
			LOG.warn("WARNING: Can not get valid server key!");
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}
	}

	/**
	 * Returns true only when the envelope signature verifies, the payload decrypts with the
	 * decoded server keys, and the key stored in the license matches the given one under
	 * LicUtils.compareServerKey, which ignores the order of the comma-separated pieces. Every
	 * failure is logged and becomes false.
	 */
	public static boolean validateLicense(String licenseString, String serverKey) {
		// 1. validate the server key and license giving in
		if (!checkServerkeyLicense(licenseString, serverKey)) {
			return false;
		}

		// 2. Decode to get the license envelope
		byte[] licenseEnvelopeByte;
		try {
			licenseEnvelopeByte = Base64Coder.base64Decoder(licenseString);
		} catch (IOException e) {
			LOG.warn("WARNING: Decode the license info failed with "
					+ e.toString());
			return false;
		}
		LicEnvelope le = (LicEnvelope) LicUtils
				.bytesToObject(licenseEnvelopeByte);

		// 3. Verify the signature
		if (!verifyLicense(le.getLicenseInfoBFBytes(), le.getSignBytes())) {
			LOG.warn("WARNING: Verify the licnese with sign failed.");
			return false;
		}

		// 4. Get server key bytes
		List<byte[]> serverKeyBytesList = null;
		try {
			serverKeyBytesList = LicUtils.resolveMultiServerKey(serverKey);
		} catch (IOException e) {
			LOG.warn("WARNGING: Resolve multi server key failed with "
					+ e.toString());
			return false;
		}

		// 5. Blowfish decrypt to get LicenseInfo
		if (serverKeyBytesList != null && serverKeyBytesList.size() != 0) {
			byte[] LicenseInfoBytes = null;
			try {
				LicenseInfoBytes = BlowFishCoder.blowFishDecrypt(
						serverKeyBytesList, le.getLicenseInfoBFBytes());
			} catch (Exception e) {
				LOG.warn("WARNGING: Decrypt the license failed with "
						+ e.toString());
				e.printStackTrace();
				return false;
			}

			// 6. byteToObject
			LicInfoV2 licenseInfo = (LicInfoV2) LicUtils
					.bytesToObject(LicenseInfoBytes);
			// The decrypted license carries the key it was issued for; comparing it with the
			// caller's key ties the license to that key even if decryption succeeded.
			return LicUtils.compareServerKey(serverKey,
					licenseInfo.getServerKey());

		} else {
			LOG.warn("WARNGING: Can not get valid server key!");
			return false;
		}
	}

	/**
	 * Any exception from key setup or verification is logged and turned into false, so callers
	 * only ever see a boolean.
	 */
	public static boolean verifyLicense(byte[] data, byte[] sign) {
		boolean verifyResult = false;
		// Init public key
		try {
			RSACoder.initRSAPublicKey();
		} catch (Exception e) {
			LOG.warn("WARNGING: Init the public key failed with "
					+ e.toString());
			return false;
		}

		// validate with sign
		try {
			verifyResult = RSACoder.verifySignWithRSA(data, sign);
		} catch (Exception e) {
			LOG.warn("WARNGING: Verify the signature failed with "
					+ e.toString());
			return false;
		}

		return verifyResult;
	}

	/**
	 * True only when both strings are non-null and non-empty; their content is not inspected here.
	 */
	private static boolean checkServerkeyLicense(String licenseString,
			String serverKey) {
		if (licenseString == null || licenseString.length() <= 0 || serverKey == null
				|| serverKey.length() <= 0) {
			return false;
		} else {
			return true;
		}
	}
}
