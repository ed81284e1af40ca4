package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;

import java.io.Serializable;
import java.util.Objects;

/**
 * @Description LicenseKernel holds the license information
 * and the component type of the application.
 */
public class LicenseKernel implements Serializable {

  private static final long serialVersionUID = -3886235257595269789L;
  //the basic information of the license
  LicInfoV2 licInfo;
  //the type of the application
  CompLicInfoV2.CompTypeV2 compTypeV2;

  public LicenseKernel(LicInfoV2 licInfo, CompLicInfoV2.CompTypeV2 compTypeV2) {
    this.licInfo = licInfo;
    this.compTypeV2 = compTypeV2;
  }

  /**
   * Getter method to get the entire license object.
   *
   * @return the license object
   */
  public LicInfoV2 getLicInfo() {
    return licInfo;
  }

  /**
   * update the licInfo field
   *
   * @param licInfo the new license information
   */
  public void updateLicInfo(LicInfoV2 licInfo) {
    // Replaces the info in place, so every holder of this kernel, such as a License and its
    // loader, sees the new value.
    this.licInfo = licInfo;
  }

  /**
   * Get the license information (such as license edition, license expiration date, etc.)
   * of the current compTypeV2 from the licInfo object
   *
   * @return the comp license info of compTypeV2
   */
  public CompLicInfoV2 getCompLic() {
    // Reads licInfo without a null check, so this must not run before license info is loaded;
    // License treats a null result as no entry for this component.
    return licInfo.getCompMap().get(compTypeV2);
  }

  /**
   * Get the current compTypeV2 field
   *
   * @return the comp type
   */
  public CompLicInfoV2.CompTypeV2 getCompTypeV2() {
    return compTypeV2;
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
    LicenseKernel licenseKernel = (LicenseKernel) obj;
    // Component types are compared by identity with !=, not by equals.
    if (compTypeV2 != licenseKernel.compTypeV2) {
      return false;
    }
    if (licInfo == null) {
      if (licenseKernel.licInfo != null) {
        return false;
      }
    } else {
      if (!licInfo.equals(licenseKernel.licInfo))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(compTypeV2, licInfo);
  }
}
