/*
 * Serializable request carrying public rate group codes; BdExRateCurrPairService filters by
 * datasource only when the set is non-empty, so null or empty matches every record.
 */
package kd.bd.assistant.plugin.basedata.req.exrate;

import java.io.Serializable;
import java.util.Set;

import kd.bos.openapi.common.custom.annotation.ApiParam;

public class BdExRateCurrPairReq implements Serializable {
    private static final long serialVersionUID = -7111748307941835671L;

    @ApiParam("公共汇率分组编码集合")
    private Set<String> grpNumSet;

    public Set<String> getGrpNumSet() {
        return grpNumSet;
    }

    public void setGrpNumSet(Set<String> grpNumSet) {
        this.grpNumSet = grpNumSet;
    }
}
