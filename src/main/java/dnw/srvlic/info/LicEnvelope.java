/*
 * Keeps the two byte arrays of a license string as a serializable pair; the arrays are stored and
 * returned as given, without copies.
 */
package dnw.srvlic.info;

import java.io.Serializable;

/**
 * What a license string holds once Base64 decoded: the Blowfish-encrypted serialized license info
 * and the vendor's RSA signature of those bytes.
 */
public class LicEnvelope implements Serializable {

	private static final long serialVersionUID = 2L;

	private byte[] licenseInfoBFBytes;
	private byte[] signBytes;

	public LicEnvelope(byte[] licenseInfoBFBytes, byte[] signBytes) {
		this.licenseInfoBFBytes = licenseInfoBFBytes;
		this.signBytes = signBytes;
	}

	public byte[] getLicenseInfoBFBytes() {
		return licenseInfoBFBytes;
	}

	public byte[] getSignBytes() {
		return signBytes;
	}
}
