/*
 * Preset-data guide helpers. getPreSetFormId gives the preset list form of a preset-data source:
 * every administrative-division source (bd_admindivision, bd_admindivision_<code>) shares
 * bd_admindivision_preset, and any other source has its own <source>_preset.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.plugin.basedata.constant.NbdConst;

public class PresetDataGuideService {

    public static String getPreSetFormId(String source) {
        if (source.startsWith("bd_admindivision")) {
            return NbdConst.BD_ADMINDIVISION_PRESET;
        }
        return source + "_preset";
    }
}
