package io.zennenex.msl.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dnw.srvlic.info.v2.CompLicInfoV2;

import io.zennenex.msl.Feature;
import io.zennenex.msl.License;
import io.zennenex.msl.LicenseKernel;
import io.zennenex.msl.RecordingHook;
import io.zennenex.msl.conf.MSLConf;
import io.zennenex.msl.conf.MSLConf.ConfVars;
import io.zennenex.msl.hooks.MSLTLSHeartbeatHook;
import io.zennenex.msl.hooks.contexts.HookContext;
import io.zennenex.msl.hooks.contexts.PostTLSHeartbeatHookContext;
import io.zennenex.msl.hooks.contexts.PreTLSHeartbeatHookContext;
import io.zennenex.msl.hooks.contexts.TLSHeartbeatFailureHookContext;
import io.zennenex.msl.hooks.contexts.TLSRequestFailureHookContext;
import io.zennenex.msl.hooks.contexts.TLSRequestSuccessHookContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tls.FailedMessage;
import tls.api.ComponentLicense;
import tls.api.LicenseResponse;
import tls.api.factory.LicenseRequestFactory;
import tls.operation.CheckTLSThread;

/**
 * Against the always-refusing stand-in license server of stubs/, over mutual TLS.
 */
public class TLSLicenseKernelLoaderTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static Process server;
  private static String certs;
  private static String serverUrl;

  @BeforeClass
  public static void startStandInServer() throws Exception {
    certs = tmp.newFolder().getPath();
    assertEquals(0, new ProcessBuilder("bash", "stubs/make-certs.sh", certs).inheritIO().start()
        .waitFor());
    int port = freePort();
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/LicenseServerStub.java", String.valueOf(port), certs + "/ca.crt",
        certs + "/server.crt", certs + "/server.key").redirectErrorStream(true).start();
    assertEquals("listening on " + port,
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    serverUrl = "https://localhost:" + port + "/";
    ConfVars.ZENNENEX_TLS_ENABLE.setConfValue("true");
    ConfVars.TLS_SERVER_URL.setConfValue(serverUrl);
    ConfVars.TLS_CA_FILEPATH.setConfValue(certs + "/ca.crt");
    ConfVars.TLS_CERT_FILEPATH.setConfValue(certs + "/client.crt");
    ConfVars.TLS_KEY_FILEPATH.setConfValue(certs + "/client.key");
    ConfVars.TLS_PUBLIC_FILEPATH.setConfValue(certs + "/license-pub.der");
  }

  @AfterClass
  public static void stopStandInServer() {
    ConfVars.ZENNENEX_TLS_ENABLE.setConfValue("false");
    server.destroy();
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static String setupFailure() {
    License<Feature> license = new License<>(CompLicInfoV2.CompTypeV2.HADOOP);
    try {
      license.setup();
      fail();
    } catch (Exception e) {
      return e.getMessage();
    }
    return null;
  }

  private static HookContext nextContext() throws InterruptedException {
    return RecordingHook.CONTEXTS.poll(20, TimeUnit.SECONDS);
  }

  @Test
  public void setupIsRefusedByTheSignCheck() {
    RecordingHook.CONTEXTS.clear();
    assertTrue(setupFailure().startsWith("license info is invalid because: "
        + FailedMessage.RESPONSE_SIGN_CHECK_INVALID.getMessage()));
    assertTrue(RecordingHook.CONTEXTS.stream()
        .anyMatch(context -> context instanceof TLSRequestFailureHookContext));
  }

  @Test
  public void aFailedLoadDropsItsStoppedThreadSoTheNextLoadStartsAnother() {
    TLSLicenseKernelLoader loader =
        new TLSLicenseKernelLoader(new LicenseKernel(null, CompLicInfoV2.CompTypeV2.HADOOP));
    try {
      loader.loadLicenseKernel();
      fail();
    } catch (Exception e) {
      assertNull(loader.checkTLSThread);
    }
  }

  @Test
  public void setupFailsWithTheResponseErrorAtAClosedPort() throws IOException {
    ConfVars.TLS_SERVER_URL.setConfValue("https://localhost:" + freePort() + "/");
    try {
      assertTrue(setupFailure().startsWith("license info is invalid because: "
          + FailedMessage.GET_RESPONSE_FAILED.getMessage()));
    } finally {
      ConfVars.TLS_SERVER_URL.setConfValue(serverUrl);
    }
  }

  @Test
  public void setupFailsAtOnceWhenTheClientCanNotBeBuilt() {
    ConfVars.TLS_KEY_FILEPATH.setConfValue(certs + "/missing.key");
    ConfVars.TLS_INIT_INTERVAL.setConfValue("100");
    ConfVars.TLS_INIT_RETRY_MAX_TIMES.setConfValue("0");
    try {
      long start = System.currentTimeMillis();
      assertTrue(setupFailure().startsWith("Can not init the connection"));
      assertTrue(System.currentTimeMillis() - start < 5000);
    } finally {
      ConfVars.TLS_KEY_FILEPATH.setConfValue(certs + "/client.key");
    }
  }

  @Test
  public void heartbeatRunsTheHooks() throws Exception {
    MSLTLSObserver observer = new MSLTLSObserver(
        new LicenseKernel(null, CompLicInfoV2.CompTypeV2.HADOOP));
    CheckTLSThread thread = new CheckTLSThread(certs + "/ca.crt", certs + "/client.crt",
        certs + "/client.key", certs + "/license-pub.der", serverUrl,
        LicenseRequestFactory.getLicenseHeartbeat("", LicenseRequestFactory.getUuid(),
            CompLicInfoV2.CompTypeV2.HADOOP, Collections.singletonMap("nodes", 3)),
        observer, 100, 60000, 0);
    thread.registerHeartbeatHook(new MSLTLSHeartbeatHook());
    thread.setDaemon(true);
    RecordingHook.CONTEXTS.clear();
    thread.start();
    try {
      assertTrue(nextContext() instanceof PreTLSHeartbeatHookContext);
      TLSHeartbeatFailureHookContext failure = (TLSHeartbeatFailureHookContext) nextContext();
      assertEquals(1, failure.getTotalHBFailedTimes());
      assertEquals(1, failure.getCurHBFailedTimes());
      assertTrue(nextContext() instanceof PostTLSHeartbeatHookContext);
    } finally {
      thread.close();
      thread.stop();
    }
  }

  @Test
  public void aSuccessUpdatesTheKernelAndRunsTheHooks() {
    LicenseKernel kernel = new LicenseKernel(null, CompLicInfoV2.CompTypeV2.HADOOP);
    ComponentLicense hadoop = new ComponentLicense();
    hadoop.Name = "hadoop";
    hadoop.Annotation = Collections.singletonMap("LicenseEdition", "enterprise");
    LicenseResponse response = new LicenseResponse();
    response.Status = "ok";
    response.Timestamp = System.currentTimeMillis();
    response.Components = Collections.singletonList(hadoop);
    RecordingHook.CONTEXTS.clear();

    new MSLTLSObserver(kernel).notifyCheckTLSSuccessfully("request-1", response);

    assertEquals(CompLicInfoV2.LicEditionV2.ENTERPRISE, kernel.getCompLic().getLicEdition());
    TLSRequestSuccessHookContext success =
        (TLSRequestSuccessHookContext) RecordingHook.CONTEXTS.poll();
    assertEquals(CompLicInfoV2.LicEditionV2.ENTERPRISE, success.getLicense().getEdition());
  }
}
