/*
 * Serializable bean for one source-to-target currency pair within a public exchange-rate group.
 * Equality and hashing use only origCur, targetCur and groupNum; id and number are ignored. So two
 * pairs with different ids but the same currencies and group are equal, and only one of them is
 * kept in a HashSet.
 */
package kd.bd.assistant.plugin.basedata.model.exrate;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 公共汇率分组明细币别实体类
 *
 */
@ApiModel
public class ExRateGrpCurPair implements Serializable {

    private static final long serialVersionUID = -4015992231741180869L;

    @ApiParam(value = "主键id")
    private Long id;

    @ApiParam(value = "原币id")
    private Long origCur;

    @ApiParam(value = "目标币id")
    private Long targetCur;

    @ApiParam(value = "原币编码/目标币编码")
    private String number;

    @ApiParam(value = "公共汇率分组编码")
    private String groupNum;

    public ExRateGrpCurPair() {
    }

    /**
     * Leaves id null; setId fills it separately.
     */
    public ExRateGrpCurPair(Long origCur, Long targetCur, String groupNum, String number) {
        this.origCur = origCur;
        this.targetCur = targetCur;
        this.groupNum = groupNum;
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the exact runtime class, so an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        ExRateGrpCurPair that = (ExRateGrpCurPair) o;
        return Objects.equals(origCur, that.origCur) &&
                Objects.equals(targetCur, that.targetCur) &&
                Objects.equals(groupNum, that.groupNum);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the equals and hashCode
        // contract. Null fields are allowed, since Objects.hash and Objects.equals accept null.
        return Objects.hash(origCur, targetCur, groupNum);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrigCur() {
        return origCur;
    }

    public void setOrigCur(Long origCur) {
        this.origCur = origCur;
    }

    public Long getTargetCur() {
        return targetCur;
    }

    public void setTargetCur(Long targetCur) {
        this.targetCur = targetCur;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }
}
