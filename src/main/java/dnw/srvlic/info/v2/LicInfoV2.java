/*
 * Holds a whole license and answers whether a component's support has run out, combining the
 * shared supportStartDay with that component's own period from compMap.
 */
package dnw.srvlic.info.v2;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * The license: its serial number, the server key it was issued for, the support start day and the
 * license of each component.
 */
public class LicInfoV2 implements Serializable {

	private static final long serialVersionUID = 2L;

	private String serialNumber;
	private String serverKey;
	// yyyyMMdd
	private String supportStartDay;
	private boolean defaultLicense;
	/**
	 * getCompMap returns this same map, and updateLicInfo adds entries to it, so a map passed in
	 * here must be mutable if it will be updated.
	 */
	private Map<CompLicInfoV2.CompTypeV2, CompLicInfoV2> compMap;

	public LicInfoV2(String serialNumber, String serverKey,
			String supportStartDay, boolean defaultLicense,
			Map<CompLicInfoV2.CompTypeV2, CompLicInfoV2> compMap) {
		this.serialNumber = serialNumber;
		this.serverKey = serverKey;
		this.supportStartDay = supportStartDay;
		this.defaultLicense = defaultLicense;
		this.compMap = compMap;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getServerKey() {
		return serverKey;
	}

	public String getSupportStartDay() {
		return supportStartDay;
	}

	public Map<CompLicInfoV2.CompTypeV2, CompLicInfoV2> getCompMap() {
		return compMap;
	}

	public boolean isDefaultLicense() {
		return defaultLicense;
	}

	/**
	 * @return true when the component's expiry date has passed, or when this license holds no
	 *         entry for it
	 */
	public boolean isCompExpiredCurrent(CompLicInfoV2.CompTypeV2 compType) {
		CompLicInfoV2 compLic = compMap.get(compType);
		if (compLic == null) {
			return true;
		}
		// With a 12-month period the expiry is the same day one year after the start, and the
		// component counts as expired once the current moment passes that instant.
		return compLic.getExpiredDate(supportStartDay).before(new Date());
	}
}
