package tls.api.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.utils.LicUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import tls.api.ComponentLicense;
import tls.api.LicenseResponse;

public class ComponentLicenseToCompLicInfoTest {

  private static ComponentLicense component(String name, Map<String, String> annotation) {
    ComponentLicense component = new ComponentLicense();
    component.Name = name;
    component.Resource = Collections.singletonMap("nodes", 4);
    component.Annotation = annotation;
    return component;
  }

  @Test
  public void convertsWithDefaultsForWhatIsAbsent() {
    CompLicInfoV2 plain = ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(
        component("hadoop", null));
    assertEquals(CompLicInfoV2.CompTypeV2.HADOOP, plain.getCompType());
    assertEquals(4, plain.getCompSize());
    assertEquals(CompLicInfoV2.LicTypeV2.EVALUATION, plain.getLicType());
    assertEquals(CompLicInfoV2.LicEditionV2.FREE, plain.getLicEdition());
    assertEquals(LicUtils.stringToDate("20260401"), plain.getExpiredDate("20260101"));

    Map<String, String> annotation = new HashMap<>();
    annotation.put("LicenseType", "commercial");
    annotation.put("LicenseEdition", "unknown");
    annotation.put("SupportPeriod", "12");
    CompLicInfoV2 annotated = ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(
        component("hadoop", annotation));
    assertEquals(CompLicInfoV2.LicTypeV2.COMMERCIAL, annotated.getLicType());
    assertEquals(CompLicInfoV2.LicEditionV2.FREE, annotated.getLicEdition());
    assertEquals(LicUtils.stringToDate("20270101"), annotated.getExpiredDate("20260101"));

    assertNull(ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(
        component("nosuchcomponent", null)));
  }

  @Test
  public void anUpdateOfAnotherComponentTypeLeavesTheEntryAlone() {
    CompLicInfoV2 hadoop = new CompLicInfoV2(1, CompLicInfoV2.CompTypeV2.HADOOP, 9,
        CompLicInfoV2.LicTypeV2.COMMERCIAL, CompLicInfoV2.LicEditionV2.ENTERPRISE, 12);
    ComponentLicenseToCompLicInfo.updateCompLicInfo(hadoop, component("hbase", null));
    assertEquals(9, hadoop.getCompSize());
    // a default-only license keeps the type and edition
    ComponentLicenseToCompLicInfo.updateCompLicInfo(hadoop, component("hadoop", null));
    assertEquals(4, hadoop.getCompSize());
    assertEquals(CompLicInfoV2.LicEditionV2.ENTERPRISE, hadoop.getLicEdition());
  }

  @Test
  public void responseBecomesLicInfoOfItsComponents() {
    LicenseResponse response = new LicenseResponse();
    response.Timestamp = LicUtils.stringDateToTimestamp("20260301");
    response.Components = Arrays.asList(component("hadoop", null),
        component("nosuchcomponent", null));
    LicInfoV2 licInfo = LicenseResponseToLicInfo.licenseResponseToLicInfo(response);
    assertEquals("20260301", licInfo.getSupportStartDay());
    assertEquals(Collections.singleton(CompLicInfoV2.CompTypeV2.HADOOP), licInfo.getCompMap().keySet());
  }
}
