/*
 * Reads a component's license from ZooKeeper and verifies it. getLicense confirms that the license
 * znode exists, reads it and the server key znode as text, and passes both to LicVerifierV2. The
 * constructor opens one session that every call shares until close, and ZooKeeper errors and
 * interrupts reach callers as IOException.
 */
package dnw.srvlic.zookeeper;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.licver.v2.LicVerifierV2;
import dnw.srvlic.utils.LicUtils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * The license store: the license string and the cluster's server key, each in a znode.
 */
public class LicZooKeeper {
	private static final Logger LOG = Logger.getLogger(LicZooKeeper.class);

	public static final String LICENSE_ZNODE = "/license/license";
	public static final String SERVER_KEY_ZNODE = "/license/serverkey";
	private static final int SESSION_TIMEOUT = 30000;

	private ZooKeeper zooKeeper;
	private CompLicInfoV2.CompTypeV2 compType;

	public LicZooKeeper(String quorum, Watcher watcher,
			CompLicInfoV2.CompTypeV2 compType) throws IOException {
		this.compType = compType;
		// The session connects in the background, so a getLicense called before the connection
		// completes can fail with a KeeperException; the watcher receives the connection events.
		this.zooKeeper = new ZooKeeper(quorum, SESSION_TIMEOUT, watcher);
	}

	/**
	 * @return the verified license, or null when no license is stored
	 */
	public LicInfoWithErrorCodeV2 getLicense() throws IOException {
		try {
			if (zooKeeper.exists(LICENSE_ZNODE, false) == null) {
				LOG.warn("WARNING: No license stored at " + LICENSE_ZNODE
						+ " for the component " + compType);
				return null;
			}
			String license = new String(zooKeeper.getData(LICENSE_ZNODE,
					false, null), LicUtils.ENCODING);
			// Only the license znode is checked for existence, so a missing server key znode ends
			// in a KeeperException and then an IOException.
			String serverKey = new String(zooKeeper.getData(
					SERVER_KEY_ZNODE, false, null), LicUtils.ENCODING);
			return LicVerifierV2.getLicenseInfo(license, serverKey);
		} catch (KeeperException e) {
			throw new IOException("Read the license of " + compType
					+ " failed with " + e.toString(), e);
		} catch (InterruptedException e) {
			// Catching the exception cleared the interrupt flag, so it is set again for callers
			// further up the stack.
			Thread.currentThread().interrupt();
			throw new IOException("Read the license of " + compType
					+ " was interrupted", e);
		}
	}

	public void close() {
		try {
			zooKeeper.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOG.warn("WARNING: Close the license zookeeper was interrupted");
		}
	}
}
