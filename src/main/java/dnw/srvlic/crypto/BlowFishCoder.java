/*
 * Removes the layered Blowfish encryption from license bytes, one ECB/PKCS5 layer per key.
 */
package dnw.srvlic.crypto;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowFishCoder {

	private static final String KEY_ALGORITHM = "Blowfish";
	private static final String CIPHER_ALGORITHM = "Blowfish/ECB/PKCS5Padding";

	/**
	 * The data was encrypted once per key in list order, so the layers are undone from the last
	 * key to the first.
	 */
	public static byte[] blowFishDecrypt(List<byte[]> keys, byte[] data)
			throws Exception {
		byte[] result = data;
		for (int i = keys.size() - 1; i >= 0; i--) {
			// A new Cipher for each layer because each layer has its own key; with an empty key
			// list the input array itself is returned unchanged.
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(keys.get(i), KEY_ALGORITHM));
			result = cipher.doFinal(result);
		}
		return result;
	}
}
