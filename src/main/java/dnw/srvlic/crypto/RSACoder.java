/*
 * Checks SHA256withRSA signatures against one static public key; initRSAPublicKey must run first,
 * because verifySignWithRSA only reads the shared publicKey field that it sets.
 */
package dnw.srvlic.crypto;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class RSACoder {

	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/**
	 * The vendor's RSA public key, Base64 X.509. It is not part of this source, so
	 * initRSAPublicKey throws and every license is refused.
	 */
	private static final String PUBLIC_KEY = "";

	/**
	 * Shared by every caller and replaced on each initRSAPublicKey call; it stays null until a
	 * call succeeds.
	 */
	private static PublicKey publicKey;

	public static void initRSAPublicKey() throws Exception {
		publicKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(
				new X509EncodedKeySpec(Base64Coder.base64Decoder(PUBLIC_KEY)));
	}

	public static boolean verifySignWithRSA(byte[] data, byte[] sign)
			throws Exception {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(publicKey);
		signature.update(data);
		// A signature that does not match gives false, but signature bytes that are malformed can
		// make verify throw SignatureException instead.
		return signature.verify(sign);
	}
}
