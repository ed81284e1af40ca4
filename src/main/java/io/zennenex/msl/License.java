package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;

import io.zennenex.msl.conf.MSLConf;
import io.zennenex.msl.host.CLSLicenseKernelLoader;
import io.zennenex.msl.tos.TLSLicenseKernelLoader;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Contains license info and provide an license edition interface
 */
public final class License<T extends Feature> implements Serializable {

  private static final long serialVersionUID = 5060973248201962232L;

  private static Logger logger = Logger.getLogger(License.class);

  /**
   * The loader is built with this same kernel object, and setup relies on loading to fill it in;
   * replacing this field would separate it from the loader.
   */
  LicenseKernel licenseKernel;

  /**
   * Not serialized, so after deserialization this is null and setup and close throw
   * NullPointerException.
   */
  transient LicenseKernelLoader licenseKernelLoader;

  public License(CompLicInfoV2.CompTypeV2 compTypeV2) {
    // The kernel starts with no license info, so setup must run before any method that reads it.
    this(new LicenseKernel(null, compTypeV2));
  }


  /**
   * Construct a license instance according to license kernel
   *
   * @param licenseKernel license kernel for license
   */
  public License(LicenseKernel licenseKernel) {
    // The TLS flag is read once here to choose the loader; changing it later does not switch
    // loaders.
    boolean isTOS = MSLConf.getBooleanVar(MSLConf.ConfVars.ZENNENEX_TLS_ENABLE);
    this.licenseKernel = licenseKernel;

    licenseKernelLoader = isTOS ? new TLSLicenseKernelLoader(licenseKernel) :
            new CLSLicenseKernelLoader(licenseKernel);
  }

  /**
   * check if this license has a specific feature
   *
   * @param feature required feature for application
   * @return true if the license edition contains specific feature, else return false
   */
  public boolean isAvailableOf(T feature) {
    CompLicInfoV2 compLic = licenseKernel.getCompLic();
    // if license info is empty,return false
    if (compLic == null) {
      String licenseServerUrl;
      if (MSLConf.getBooleanVar(MSLConf.ConfVars.ZENNENEX_TLS_ENABLE)) {
        licenseServerUrl = MSLConf.getStringVar(MSLConf.ConfVars.TLS_SERVER_URL);
      } else {
        licenseServerUrl = MSLConf.getStringVar(MSLConf.ConfVars.LICENSE_ZK_QUORUM);
      }
      logger.error("license info is empty:" + licenseServerUrl);
      return false;
    }
    CompLicInfoV2.LicEditionV2 edition = compLic.getLicEdition();
    // check if the least license edition meet the feature's need.
    if (edition.ordinal() < feature.getLeastEdition().ordinal()) {
      logger.error("license edition " + edition.name() + " less than the least edition of feature " + feature.toString() + ":" + feature.getLeastEdition().name()
      );
      return false;
    }
    // check if feature's exclude editions contain license edition.
    if (feature.getExcludeEditions().contains(edition)) {
      logger.error("the exclude editions of feature " + feature.toString()
              + " contains your license edition:" + edition.name()
      );
      return false;
    }
    return true;
  }

  /**
   * Loads the license kernel; must be called before the other methods can be used
   */
  public void setup() throws Exception {
    licenseKernelLoader.loadLicenseKernel();
    // A load that leaves no license info fails here rather than at the first getter.
    if (licenseKernel.getLicInfo() == null) {
      String licenseServerUrl;
      if (MSLConf.getBooleanVar(MSLConf.ConfVars.ZENNENEX_TLS_ENABLE)) {
        licenseServerUrl = MSLConf.getStringVar(MSLConf.ConfVars.TLS_SERVER_URL);
      } else {
        licenseServerUrl = MSLConf.getStringVar(MSLConf.ConfVars.LICENSE_ZK_QUORUM);
      }
      throw new RuntimeException("License info is empty!Please check if the license server is available:" + licenseServerUrl);
    }
  }

  public boolean isCompExpiredCurrent() {
    // Needs a successful setup; the expiry date below is computed only for the log message.
    boolean isCompExpiredCurrent = licenseKernel.getLicInfo().isCompExpiredCurrent(licenseKernel.getCompTypeV2());
    if (isCompExpiredCurrent) {
      logger.error("License is expired! And expired date is:" + getCompExpiredDate());
    }
    return isCompExpiredCurrent;
  }

  public Date getCompExpiredDate() {
    return licenseKernel.getCompLic().getExpiredDate(licenseKernel.getLicInfo().getSupportStartDay());
  }

  public int getCompSize() {
    boolean isTOS = MSLConf.getBooleanVar(MSLConf.ConfVars.ZENNENEX_TLS_ENABLE);
    if (isTOS) {
      // Under TLS no size is read from the license, and callers get -1 instead.
      return -1;
    }
    return licenseKernel.getCompLic().getCompSize();
  }

  public CompLicInfoV2.LicEditionV2 getEdition() {
    CompLicInfoV2 compLic = licenseKernel.getCompLic();
    if (compLic == null) {
      return null;
    }
    return compLic.getLicEdition();
  }

  /**
   * judge the license is default license or not
   *
   * @return true if it is default license
   */
  public boolean isDefaultLicense() {
    return licenseKernel.getLicInfo().isDefaultLicense();
  }

  public void close() {
    licenseKernelLoader.close();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (null == obj) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    License license = (License) obj;
    if (licenseKernel == null) {
      if (license.licenseKernel != null) {
        return false;
      }
    } else {
      if (!licenseKernel.equals(license.licenseKernel))
        return false;
    }
    return true;
  }

}
