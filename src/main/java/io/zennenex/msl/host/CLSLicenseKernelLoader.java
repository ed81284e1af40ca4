/*
 * Loads license information from a ZooKeeper quorum named in configuration and pushes it into the
 * given LicenseKernel. Each loadLicenseKernel call opens a fresh connection, reads the license,
 * updates the kernel and closes the connection in a finally block. As a result, no connection
 * outlives the call, whether it succeeds or fails. Failures are logged, with the quorum at debug
 * level, and rethrown to the caller.
 */
package io.zennenex.msl.host;

import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.zookeeper.LicZooKeeper;

import io.zennenex.msl.LicenseKernel;
import io.zennenex.msl.LicenseKernelLoader;
import io.zennenex.msl.conf.MSLConf;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CLSLicenseKernelLoader implements LicenseKernelLoader {
    private static Logger logger = Logger.getLogger(CLSLicenseKernelLoader.class);
    /**
     * Read once, when the instance is constructed.
     */
    String licenseZKQuorum = MSLConf.getStringVar(MSLConf.ConfVars.LICENSE_ZK_QUORUM);
    LicZooKeeper licenseZK;
    LicenseKernel licenseKernel;
    public CLSLicenseKernelLoader(LicenseKernel licenseKernel) {
        this.licenseKernel = licenseKernel;
    }

    @Override
    public void loadLicenseKernel() throws Exception {
        try {
            createZKConnection();
            loadLicenseKernelInternal();
        } catch (Exception e) {
            logger.error("failed to load license because "+e.getMessage());
            logger.debug("license zk quorum:"+licenseZKQuorum);
            throw e;
        } finally {
            close();
        }
    }

    private void createZKConnection() throws Exception {
        // A connection left from an earlier call is closed before it is replaced.
        if (licenseZK != null)
            licenseZK.close();
        licenseZK = new LicZooKeeper(licenseZKQuorum, new CLSZnodeWatcher(), licenseKernel.getCompTypeV2());
    }

    @Override
    public void close() {
        if (licenseZK != null)
            licenseZK.close();
    }

    private void loadLicenseKernelInternal() throws IOException {
        if (licenseZK == null)
            return;
        LicInfoWithErrorCodeV2 newlicenseWithErrorCode = licenseZK.getLicense();
        // A null result leaves the kernel's current license unchanged.
        if (newlicenseWithErrorCode == null)
            return;
        licenseKernel.updateLicInfo(newlicenseWithErrorCode.getLicenseInfo());
    }
}
