/*
 * Shared constants for the standard-data code: a common batch size, entity and field keys, and the
 * exchange-rate group numbers.
 */
package kd.bd.assistant.plugin.basedata.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 标准数据-公共常量类接口
 *
 */
public interface NbdConst {

    /** 公共批量大小 */
    int BATCH_SIZE = 1000;

    String PARENT = "parent";

    String BD_EXRATE_CURRPAIR = "bd_exrate_currpair";
    /**
     * Wrapped as unmodifiable, so any add or remove throws at runtime; callers can only test
     * membership.
     */
    Set<String> EXRATE_GRP_NUM_RMB_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("FX_001", "FX_REF")));

    String BD_ADMINDIVISIONLEVEL = "bd_admindivisionlevel";
    String BD_ADMINDIVISION_PRESET = "bd_admindivision_preset";
    String BD_PREDATA_VERSION = "bd_predata_version";
}
