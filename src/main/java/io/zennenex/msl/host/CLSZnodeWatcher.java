/*
 * Watcher for the license ZooKeeper session that only logs each event, including session state
 * changes, and takes no other action.
 */
package io.zennenex.msl.host;

import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class CLSZnodeWatcher implements Watcher {
    private static Logger logger = Logger.getLogger(CLSZnodeWatcher.class);

    @Override
    public void process(WatchedEvent event) {
        logger.info("license zookeeper event: " + event);
    }
}
