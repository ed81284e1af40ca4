/*
 * Holds one component's license terms and computes when its support ends. The period has no anchor
 * of its own, so LicInfoV2, which keeps one of these per component type, supplies the shared start
 * day.
 */
package dnw.srvlic.info.v2;

import dnw.srvlic.utils.LicUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * The license of one component: its type, size, license type, edition and support period.
 */
public class CompLicInfoV2 implements Serializable {

	/**
	 * Instances are serialized inside LicInfoV2, so this value has to match the one existing
	 * licenses were written with, or be bridged by Version0ObjectInputStream.
	 */
	private static final long serialVersionUID = 2L;

	public enum CompTypeV2 {
		HADOOP, HBASE
	}

	public enum LicTypeV2 {
		EVALUATION, COMMERCIAL
	}

	/**
	 * Ascending: License compares ordinals, so FREE stays first as the lowest edition.
	 */
	public enum LicEditionV2 {
		FREE, STANDARD, ENTERPRISE
	}

	private int version;
	private CompTypeV2 compType;
	private int compSize;
	private LicTypeV2 licType;
	private LicEditionV2 licEdition;
	// in months
	private int supportPeriod;

	public CompLicInfoV2(int version, CompTypeV2 compType, int compSize,
			LicTypeV2 licType, LicEditionV2 licEdition, int supportPeriod) {
		this.version = version;
		this.compType = compType;
		this.compSize = compSize;
		this.licType = licType;
		this.licEdition = licEdition;
		this.supportPeriod = supportPeriod;
	}

	public CompTypeV2 getCompType() {
		return compType;
	}

	public int getCompSize() {
		return compSize;
	}

	public void setCompSize(int compSize) {
		this.compSize = compSize;
	}

	public LicTypeV2 getLicType() {
		return licType;
	}

	public void setLicType(LicTypeV2 licType) {
		this.licType = licType;
	}

	public LicEditionV2 getLicEdition() {
		return licEdition;
	}

	public void setLicEdition(LicEditionV2 licEdition) {
		this.licEdition = licEdition;
	}

	/**
	 * @param supportStartDay the license's support start day as yyyyMMdd
	 * @return the start day plus the support period in months
	 */
	public Date getExpiredDate(String supportStartDay) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(LicUtils.stringToDate(supportStartDay));
		// Calendar.add clamps to the month's last day, so a 31 January start plus one month lands
		// on the last day of February; a negative period moves the date back.
		calendar.add(Calendar.MONTH, supportPeriod);
		return calendar.getTime();
	}
}
