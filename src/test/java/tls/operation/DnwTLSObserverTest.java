package tls.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import tls.FailedMessage;
import tls.api.ComponentLicense;
import tls.api.LicenseResponse;

public class DnwTLSObserverTest {

  private static LicenseResponse response(String... namesAndNodes) {
    LicenseResponse response = new LicenseResponse();
    response.Status = "ok";
    response.Timestamp = System.currentTimeMillis();
    response.Components = new ArrayList<>();
    for (int i = 0; i < namesAndNodes.length; i += 2) {
      ComponentLicense component = new ComponentLicense();
      component.Name = namesAndNodes[i];
      component.Resource = Collections.singletonMap("nodes", Integer.valueOf(namesAndNodes[i + 1]));
      response.Components.add(component);
    }
    return response;
  }

  private static int nodes(DnwTLSObserver observer, CompLicInfoV2.CompTypeV2 compType) {
    return observer.getLicInfo().getCompMap().get(compType).getCompSize();
  }

  @Test
  public void mergesSuccessesAndGivesEachResultOnce() {
    DnwTLSObserver observer = new DnwTLSObserver();
    observer.notifyCheckTLSSuccessfully("r1", response("hadoop", "5"));
    assertEquals(5, nodes(observer, CompLicInfoV2.CompTypeV2.HADOOP));
    observer.notifyCheckTLSSuccessfully("r2", response("hadoop", "3"), true);
    assertEquals(3, nodes(observer, CompLicInfoV2.CompTypeV2.HADOOP));
    observer.notifyCheckTLSSuccessfully("r3", response("hadoop", "4", "hbase", "2"), false);
    assertEquals(7, nodes(observer, CompLicInfoV2.CompTypeV2.HADOOP));
    assertEquals(2, nodes(observer, CompLicInfoV2.CompTypeV2.HBASE));

    assertTrue(observer.getResponseByRequestId("r1").isLicenseValid());
    assertNull(observer.getResponseByRequestId("r1"));
    observer.notifyCheckTLSFailed("r4", FailedMessage.RESPONSE_INVALID, " Status: refused", null);
    assertEquals(FailedMessage.RESPONSE_INVALID.getMessage() + " Status: refused",
        observer.getResponseByRequestId("r4").getFailedMsg());
  }

  @Test
  public void countsHeartbeatFailuresUntilASuccess() {
    DnwTLSObserver observer = new DnwTLSObserver();
    observer.notifyCheckTLSHeartBeatFailed(FailedMessage.GET_RESPONSE_FAILED, "", null);
    observer.notifyCheckTLSHeartBeatFailed(FailedMessage.GET_RESPONSE_FAILED, "", null);
    assertEquals(2, observer.getCurHBFailedTimes());
    LicenseResponse response = response();
    observer.notifyCheckTLSHeartBeatSuccessfully(response);
    assertEquals(0, observer.getCurHBFailedTimes());
    assertEquals(2, observer.getTotalHBFailedTimes());
    assertEquals(response.Timestamp, observer.getLatestHeartBeatTimestamp());
  }
}
