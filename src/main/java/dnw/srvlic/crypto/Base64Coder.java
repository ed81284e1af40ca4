/*
 * Decodes standard Base64 text and turns the decoder's IllegalArgumentException into an
 * IOException, so callers handle one checked type.
 */
package dnw.srvlic.crypto;

import java.io.IOException;
import java.util.Base64;

public class Base64Coder {

	public static byte[] base64Decoder(String data) throws IOException {
		try {
			return Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a Base64 text: " + e.getMessage(), e);
		}
	}
}
