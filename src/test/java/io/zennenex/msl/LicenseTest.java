/*
 * Checks feature gating by edition, expiry, the component size and equality, with no verification
 * or server involved. The helper builds one HADOOP entry with the STANDARD edition, size 5 and a
 * 12-month period.
 */
package io.zennenex.msl;

import static dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2.HADOOP;
import static dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2.HBASE;
import static dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2.ENTERPRISE;
import static dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2.FREE;
import static dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2.STANDARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.utils.LicUtils;

import io.zennenex.msl.conf.MSLConf;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

/**
 * Behind the check: a License over a kernel whose license info is built here.
 */
public class LicenseTest {

  enum TestFeature implements Feature {
    /**
     * BASIC needs FREE, ADVANCED needs ENTERPRISE, and NOT_ON_STANDARD needs FREE but excludes
     * STANDARD, so a STANDARD license grants only BASIC.
     */
    BASIC(FREE), ADVANCED(ENTERPRISE), NOT_ON_STANDARD(FREE, STANDARD);

    private final CompLicInfoV2.LicEditionV2 leastEdition;
    /**
     * Each constant gets its own set, filled from the constructor's varargs.
     */
    private final Set<CompLicInfoV2.LicEditionV2> excludeEditions =
        EnumSet.noneOf(CompLicInfoV2.LicEditionV2.class);

    TestFeature(CompLicInfoV2.LicEditionV2 leastEdition, CompLicInfoV2.LicEditionV2... excluded) {
      this.leastEdition = leastEdition;
      excludeEditions.addAll(Arrays.asList(excluded));
    }

    public CompLicInfoV2.LicEditionV2 getLeastEdition() {
      return leastEdition;
    }

    public Set<CompLicInfoV2.LicEditionV2> getExcludeEditions() {
      return excludeEditions;
    }
  }

  private static LicenseKernel kernel(String supportStartDay, CompLicInfoV2.CompTypeV2 compType) {
    CompLicInfoV2 hadoop = new CompLicInfoV2(1, HADOOP, 5, CompLicInfoV2.LicTypeV2.COMMERCIAL,
        STANDARD, 12);
    // Only HADOOP has an entry, so asking for HBASE gives a kernel whose component has none.
    return new LicenseKernel(new LicInfoV2("SN-1", "a2V5", supportStartDay, false,
        Collections.singletonMap(HADOOP, hadoop)), compType);
  }

  @Test
  public void answersFromTheLoadedLicense() {
    // A start of today with a 12-month period keeps the license current for a year.
    String today = LicUtils.timestampToString(System.currentTimeMillis());
    LicenseKernel kernel = kernel(today, HADOOP);
    License<TestFeature> license = new License<>(kernel);

    assertTrue(license.isAvailableOf(TestFeature.BASIC));
    assertFalse(license.isAvailableOf(TestFeature.ADVANCED));
    assertFalse(license.isAvailableOf(TestFeature.NOT_ON_STANDARD));
    assertEquals(STANDARD, license.getEdition());
    assertFalse(license.isDefaultLicense());

    Calendar expired = Calendar.getInstance();
    expired.setTime(LicUtils.stringToDate(today));
    expired.add(Calendar.MONTH, 12);
    // The expected date uses the same Calendar arithmetic, so month-end clamping gives the same
    // result on both sides.
    assertEquals(expired.getTime(), license.getCompExpiredDate());
    assertFalse(license.isCompExpiredCurrent());
    // The 20200101 start plus 12 months is long past, so that license is expired.
    assertTrue(new License<TestFeature>(kernel("20200101", HADOOP)).isCompExpiredCurrent());

    assertEquals(5, license.getCompSize());
    // With TLS enabled the size reads -1 instead of the license's 5; the setting is global, so
    // finally turns it off again for other tests.
    MSLConf.ConfVars.ZENNENEX_TLS_ENABLE.setConfValue("true");
    try {
      assertEquals(-1, license.getCompSize());
    } finally {
      MSLConf.ConfVars.ZENNENEX_TLS_ENABLE.setConfValue("false");
    }

    // A new License over the same kernel is equal, while one over a kernel for HBASE is not.
    assertEquals(license, new License<TestFeature>(kernel));
    assertNotEquals(license, new License<TestFeature>(kernel(today, HBASE)));
  }

  @Test
  public void aComponentWithoutAnEntryHasNoFeatures() {
    // HBASE has no entry, so no feature is granted, not even BASIC at FREE, and the edition is
    // null.
    License<TestFeature> license = new License<>(kernel("20200101", HBASE));
    assertFalse(license.isAvailableOf(TestFeature.BASIC));
    assertNull(license.getEdition());
  }
}
