/*
 * Lets a license decide whether a feature is on from the edition alone: each feature names its
 * lowest edition and the editions that are refused it.
 */
package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.util.Set;

/**
 * A feature of the host, typically one constant of an enum, and the editions that grant it.
 */
public interface Feature {

  CompLicInfoV2.LicEditionV2 getLeastEdition();

  Set<CompLicInfoV2.LicEditionV2> getExcludeEditions();
}
