/*
 * Codes a license verification ends with: E0 for success, and the others name the check that
 * failed.
 */
package dnw.srvlic.info.v2;

public enum LicVeriErrorCodeV2 {
	// valid
	E0,
	// license or server key invalid
	E1,
	// integrity check failed
	E2,
	// serial number mismatch
	E3,
	// clock before the legal time
	E4
}
