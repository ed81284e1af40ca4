package io.zennenex.msl;

/**
 * @Description Interface for license kernel load
 */
public interface LicenseKernelLoader {
  /**
   * Method for loading LicenseKernel
   */
  void loadLicenseKernel() throws Exception;

  /**
   * close license related resources
   */
  void close();

}
