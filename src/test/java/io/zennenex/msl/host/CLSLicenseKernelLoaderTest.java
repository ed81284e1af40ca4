package io.zennenex.msl.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dnw.srvlic.LicenseFormatTest;
import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicVeriErrorCodeV2;
import dnw.srvlic.zookeeper.LicZooKeeper;

import io.zennenex.msl.Feature;
import io.zennenex.msl.License;
import io.zennenex.msl.conf.MSLConf;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against the zookeeper jar's own server, started in-process on a free loopback port.
 */
public class CLSLicenseKernelLoaderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ServerCnxnFactory factory;
  private String quorum;

  @Before
  public void startZooKeeper() throws Exception {
    File dir = tmp.newFolder();
    factory = ServerCnxnFactory.createFactory(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
    factory.startup(new ZooKeeperServer(dir, dir, 2000));
    quorum = "127.0.0.1:" + factory.getLocalPort();
  }

  @After
  public void stopZooKeeper() {
    factory.shutdown();
  }

  private static void assertSetupFails(String quorum, Class<?> type, String message) {
    MSLConf.ConfVars.LICENSE_ZK_QUORUM.setConfValue(quorum);
    try {
      new License<Feature>(CompLicInfoV2.CompTypeV2.HADOOP).setup();
      fail();
    } catch (Exception e) {
      assertTrue(e.toString(), type.isInstance(e) && e.getMessage().startsWith(message));
    }
  }

  @Test
  public void setupLoadsTheStoredLicenseAndItIsRefused() throws Exception {
    assertSetupFails(quorum, RuntimeException.class, "License info is empty!");

    ZooKeeper client = new ZooKeeper(quorum, 5000, event -> { });
    client.create("/license", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    client.create(LicZooKeeper.LICENSE_ZNODE, LicenseFormatTest.unsignedLicense().getBytes(
        StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    client.create(LicZooKeeper.SERVER_KEY_ZNODE, "a2V5".getBytes(StandardCharsets.UTF_8),
        ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    client.close();

    LicZooKeeper licZooKeeper = new LicZooKeeper(quorum, new CLSZnodeWatcher(),
        CompLicInfoV2.CompTypeV2.HADOOP);
    assertEquals(LicVeriErrorCodeV2.E2, licZooKeeper.getLicense().getErrorCode());
    licZooKeeper.close();
    assertSetupFails(quorum, RuntimeException.class, "License info is empty!");

    assertSetupFails("", IOException.class, "Read the license of HADOOP failed");
  }
}
