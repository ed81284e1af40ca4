/*
 * Compile-time constants giving the version numbers, qualifier, revision and build time string for
 * this build.
 */
package org.apache.zookeeper.version;

public interface Info {
    public static final int MAJOR = 3;
    public static final int MINOR = 4;
    public static final int MICRO = 5;
    public static final String QUALIFIER = "zennenex";
    public static final int REVISION = -1;
    public static final String BUILD_DATE = "08/16/2018 11:58 GMT";
}
