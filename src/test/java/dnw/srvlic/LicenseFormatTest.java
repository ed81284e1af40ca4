/*
 * Tests the parts of the license format that need no vendor key: the verifier's refusals, the
 * order in which Blowfish layers are undone, and the LicUtils helpers for server keys, hex,
 * numbers, dates and serialization. Because unsignedLicense produces a well-formed envelope, the
 * refusals come from the checks rather than from parsing.
 */
package dnw.srvlic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dnw.srvlic.crypto.Base64Coder;
import dnw.srvlic.crypto.BlowFishCoder;
import dnw.srvlic.info.LicEnvelope;
import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.info.v2.LicVeriErrorCodeV2;
import dnw.srvlic.licver.v2.LicVerifierV2;
import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class LicenseFormatTest {

  /** A well-formed license string whose signature is not the vendor's. */
  public static String unsignedLicense() {
    return Base64.getEncoder().encodeToString(
        LicUtils.objectToBytes(new LicEnvelope(new byte[16], new byte[256])));
  }

  @Test
  public void verifierRefusesEveryLicense() {
    // An empty license gives E1 even when a server key is present, and a null server key gives E1
    // even for a well-formed license.
    assertEquals(LicVeriErrorCodeV2.E1, LicVerifierV2.getLicenseInfo("", "a2V5").getErrorCode());
    assertEquals(LicVeriErrorCodeV2.E1,
        LicVerifierV2.getLicenseInfo(unsignedLicense(), null).getErrorCode());
    // When both inputs are well-formed the verification gets as far as the integrity check, where
    // the signature cannot match.
    assertEquals(LicVeriErrorCodeV2.E2,
        LicVerifierV2.getLicenseInfo(unsignedLicense(), "a2V5").getErrorCode());
    assertFalse(LicVerifierV2.validateLicense(unsignedLicense(), "a2V5"));
    assertFalse(LicVerifierV2.verifyLicense(new byte[16], new byte[256]));
  }

  @Test
  public void blowFishUndoesTheLayersFromTheLastKey() throws Exception {
    // Two different keys, so undoing the layers in the wrong order would fail the check.
    List<byte[]> keys = Arrays.asList("first-key".getBytes(StandardCharsets.UTF_8),
        "second-key".getBytes(StandardCharsets.UTF_8));
    byte[] data = "license info".getBytes(StandardCharsets.UTF_8);
    // Encrypts in list order, which puts the first key's layer innermost, the layout
    // blowFishDecrypt expects.
    for (byte[] key : keys) {
      Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
      data = cipher.doFinal(data);
    }
    assertArrayEquals("license info".getBytes(StandardCharsets.UTF_8),
        BlowFishCoder.blowFishDecrypt(keys, data));
  }

  @Test
  public void utilities() throws IOException {
    // Two server key lists compare equal whatever the order of their entries, and a key compared
    // with null does not match.
    assertTrue(LicUtils.compareServerKey("YQ==,Yg==", "Yg==,YQ=="));
    assertFalse(LicUtils.compareServerKey("YQ==", null));

    // The empty entry between the commas is dropped, and the decoded keys come back in a different
    // order from the input.
    List<byte[]> keys = LicUtils.resolveMultiServerKey("Yg==,,YQ==");
    assertEquals(2, keys.size());
    assertArrayEquals(new byte[] {'a'}, keys.get(0));
    assertArrayEquals(new byte[] {'b'}, keys.get(1));
    // The space and the exclamation mark are outside the Base64 alphabet, so decoding must throw.
    try {
      Base64Coder.base64Decoder("not base64!");
      fail();
    } catch (IOException expected) {
    }

    byte[] bytes = {0x0a, (byte) 0xff, 0x10};
    assertEquals("0AFF10", LicUtils.byteArrayToHexUpperStr(bytes));
    // Round trips through the lower-case form, so hexToByteArray must accept lower-case digits and
    // high bytes such as 0xff.
    assertArrayEquals(bytes, LicUtils.hexToByteArray(LicUtils.byteArrayToHexLowerStr(bytes)));

    // Zeros pad a number on the left to four digits, and a longer number is kept whole rather than
    // cut.
    assertEquals("0007", LicUtils.formatIntAs4(7));
    assertEquals("0123", LicUtils.formatIntAs4(123));
    assertEquals("12345", LicUtils.formatIntAs4(12345));
    // A day that cannot be parsed gives 0 instead of an exception.
    assertEquals(0, LicUtils.stringDateToTimestamp("not a day"));

    LicInfoV2 info = new LicInfoV2("SN-1", "YQ==", "20260101", true, Collections.singletonMap(
        CompLicInfoV2.CompTypeV2.HADOOP, new CompLicInfoV2(1, CompLicInfoV2.CompTypeV2.HADOOP, 3,
            CompLicInfoV2.LicTypeV2.COMMERCIAL, CompLicInfoV2.LicEditionV2.ENTERPRISE, 6)));
    // A serialization round trip that covers the nested component map and its enum values.
    LicInfoV2 copy = (LicInfoV2) LicUtils.bytesToObject(LicUtils.objectToBytes(info));
    assertEquals("SN-1", copy.getSerialNumber());
    assertEquals(CompLicInfoV2.LicEditionV2.ENTERPRISE,
        copy.getCompMap().get(CompLicInfoV2.CompTypeV2.HADOOP).getLicEdition());
  }
}
