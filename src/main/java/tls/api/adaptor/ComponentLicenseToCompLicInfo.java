/*
 * Turns a ComponentLicense into a CompLicInfoV2 and merges such results into an existing
 * CompLicInfoV2. The Name picks the component type and the Resource map gives the node count. The
 * Annotation map gives the license type, edition and support period, and each falls back to a
 * default, usually with a warning, when absent or unreadable. Text-to-enum lookups go through
 * three private helpers that upper-case the input and return null instead of throwing.
 * updateCompLicInfo runs a fresh conversion first and then copies selected fields into the given
 * object, so both entry points share the same parsing rules.
 */
package tls.api.adaptor;

import dnw.srvlic.info.v2.CompLicInfoV2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.api.ComponentLicense;

/**
 * 用于将TLS的ComponentLicense转换为DNW的CompLicInfo
 */
public class ComponentLicenseToCompLicInfo {
    private static final Log logger = LogFactory.getLog("org.apache.hadoop.util.StringUtils");
    /**
     * Returns null, after a warning, when the license or its Name is null or the Name matches no
     * CompTypeV2 constant; every other input yields an object, with defaults filling whatever is
     * missing.
     */
    public static CompLicInfoV2 componentLicenseToCompLicInfo(ComponentLicense componentLicense){
        if(componentLicense == null || componentLicense.Name == null){
            logger.warn("WARNING: No component found.");
            return null;
        }
        CompLicInfoV2.CompTypeV2 compType = stringToCompType(componentLicense.Name);
        if(compType == null){
            logger.warn("WARNING: Can not find this component: " + componentLicense.Name + ". Get comp lic info failed.");
            return null;
        }
        // Stays 0 when Resource is null, and also when Resource lacks a "nodes" entry; only the
        // second case logs a warning.
        int compSize = 0;
        if(componentLicense.Resource != null){
            Integer compSizeGot = componentLicense.Resource.get("nodes");
            if(compSizeGot != null) {
                compSize = compSizeGot;
            }else{
                logger.warn("WARNING: Can not get the resource of node for the component [" + componentLicense.Name + "].");
            }
        }
        //默认是试用版
        CompLicInfoV2.LicTypeV2 licType = CompLicInfoV2.LicTypeV2.EVALUATION;
        //默认是免费版
        CompLicInfoV2.LicEditionV2 licEdition = CompLicInfoV2.LicEditionV2.FREE;
        //默认是3个月
        int supportPeriod = 3;
        // With no Annotation map at all, the three defaults are used without any warning.
        if(componentLicense.Annotation != null) {
            String licTypeStr = componentLicense.Annotation.get("LicenseType");
            if(licTypeStr != null){
                CompLicInfoV2.LicTypeV2 licTypeGot = stringToLicType(licTypeStr);
                if(licTypeGot != null) {
                    licType = licTypeGot;
                }else{
                    logger.warn("WARNING: Can not recognize this license type[" + licTypeStr + "] for the component [" + componentLicense.Name + "], "
                        + "use the default EVALUATION.");
                }
            }else{
                logger.warn("WARNING: Can not get the license type for the component [" + componentLicense.Name + "], use the default "
                    + "EVALUATION.");
            }
            String licEditionStr = componentLicense.Annotation.get("LicenseEdition");
            if(licEditionStr != null){
                CompLicInfoV2.LicEditionV2 licEditionGot = stringToLicEdition(licEditionStr);
                if(licEditionGot != null) {
                    licEdition = licEditionGot;
                }else{
                    logger.warn("WARNING: Can not recognize this license edition[" + licEditionStr + "] for the component [" + componentLicense.Name + "], "
                        + "use the default FREE.");
                }
            }else{
                logger.warn("WARNING: Can not get the license edition for the component [" + componentLicense.Name + "], use the default "
                    + "FREE.");
            }
            // The value must be a plain decimal integer: "6" gives 6, while "6 months" or " 6"
            // throws NumberFormatException and leaves the default 3.
            String supportPeriodStr = componentLicense.Annotation.get("SupportPeriod");
            if(supportPeriodStr != null){
                try {
                   supportPeriod = Integer.parseInt(supportPeriodStr);
                }catch(NumberFormatException e){
                    logger.warn("WARNING: Can not get valid support period for the component [" + componentLicense.Name + "], use the default " +
                        "3 months. The support period string is: " + supportPeriodStr);
                }
            }else{
                logger.warn("WARNING: Can not get valid support period for the component [" + componentLicense.Name + "], use the default " +
                    "3 months. The support period string is: " + supportPeriodStr);
            }
        }
        return new CompLicInfoV2(1, compType, compSize, licType, licEdition, supportPeriod);
    }

    /**
     * Overwrites the stored node count rather than adding to it.
     */
    public static void updateCompLicInfo(CompLicInfoV2 compLicInfo, ComponentLicense componentLicense){
        updateCompLicInfo(compLicInfo, componentLicense, true);
    }

    /**
     * compLicInfo must not be null, because its type is read even when nothing is merged. Nothing
     * changes when the conversion yields null or the component types differ. Only size, license
     * type and edition are touched; the support period is never copied.
     */
    public static void updateCompLicInfo(CompLicInfoV2 compLicInfo, ComponentLicense componentLicense, boolean replaceCompSize){
        CompLicInfoV2 newCompLicInfo = ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(componentLicense);
        if(newCompLicInfo == null) {
            logger.info("Nothing need to be updated for the compLicInfo of component: " + compLicInfo.getCompType());
            return;
        }
        if(newCompLicInfo.getCompType() == compLicInfo.getCompType()) {
            if(replaceCompSize){
                compLicInfo.setCompSize(newCompLicInfo.getCompSize());
            }else{
                // Accumulates instead: a stored size of 5 plus a new "nodes" value of 3 gives 8,
                // and a new license without "nodes" adds 0.
                compLicInfo.setCompSize(compLicInfo.getCompSize() + newCompLicInfo.getCompSize());
            }
            // If new license type is not EVALUATION, we update the licType.
            if(newCompLicInfo.getLicType() != CompLicInfoV2.LicTypeV2.EVALUATION) {
                // A license whose annotations lack LicenseType converts to EVALUATION, so it never
                // replaces a type already stored.
                compLicInfo.setLicType(newCompLicInfo.getLicType());
            }
            // If new license edition is higher level than FREE (the lowest), we update the licEdition
            if(newCompLicInfo.getLicEdition().ordinal() > CompLicInfoV2.LicEditionV2.FREE.ordinal()) {
                // An incoming FREE, including the default for a missing or unrecognised
                // LicenseEdition, leaves the stored edition as it is.
                compLicInfo.setLicEdition(newCompLicInfo.getLicEdition());
            }
        }else{
            logger.info("Update failed. Different component type! Expected: " + compLicInfo.getCompType() + ", but: " +
                newCompLicInfo.getCompType());
        }
    }

    /**
     * Upper-cases the name and looks up the CompTypeV2 constant of exactly that name, so "hadoop"
     * and "Hadoop" look up the same constant; an unknown name makes valueOf throw, and the catch
     * turns that into null.
     */
    private static CompLicInfoV2.CompTypeV2 stringToCompType(String name){
        CompLicInfoV2.CompTypeV2 res = null;
        try {
            res = CompLicInfoV2.CompTypeV2.valueOf(name.toUpperCase());
        }catch(Exception e){
            logger.warn("WARNING: Can not find this component: " + name);
        }
        return res;
    }

    /**
     * Same lookup scheme as stringToCompType, for LicTypeV2: case-insensitive input, null for an
     * unknown value.
     */
    private static CompLicInfoV2.LicTypeV2 stringToLicType(String licTypeStr){
        CompLicInfoV2.LicTypeV2 res = null;
        try {
            res = CompLicInfoV2.LicTypeV2.valueOf(licTypeStr.toUpperCase());
        }catch(Exception e){
            logger.warn("WARNING: Can not find this licence type: " + licTypeStr);
        }
        return res;
    }

    /**
     * Same lookup scheme for LicEditionV2, returning null when no constant matches.
     */
    private static CompLicInfoV2.LicEditionV2  stringToLicEdition(String licEditionStr){
        CompLicInfoV2.LicEditionV2 res = null;
        try {
            res = CompLicInfoV2.LicEditionV2.valueOf(licEditionStr.toUpperCase());
        }catch(Exception e){
            logger.warn("WARNING: Can not find this license edition: " + licEditionStr);
        }
        return res;
    }

    /**
     * Prints the CompTypeV2 looked up for "hadoop", or null if there is no such constant.
     */
    public static void main(String[] args){
        ComponentLicenseToCompLicInfo c = new ComponentLicenseToCompLicInfo();
        System.out.println(c.stringToCompType("hadoop"));
    }

}
