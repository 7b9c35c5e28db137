/*
 * Serializable bean of an exchange-rate group's synchronisation settings, extending NbdBean with a
 * request configuration, time zone, rate type, fallback source currency and daily sync time. The
 * ApiModel and ApiParam annotations describe the class and its fields to the open API layer.
 */
package kd.bd.assistant.plugin.basedata.model.exrate;

import java.io.Serializable;

import kd.bd.assistant.plugin.basedata.model.NbdBean;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 公共汇率分组实体类
 *
 */
@ApiModel
public class ExRateGrp extends NbdBean implements Serializable {

    /**
     * Fixed serialVersionUID, so serialized instances stay readable across builds as long as the
     * fields remain compatible.
     */
    private static final long serialVersionUID = -2639671908908457695L;

    @ApiParam(value = "集成服务云-集成管理-webApi登记的请求配置id")
    private Long reqConfFid;

    @ApiParam(value = "时区（表t_int_timezone的fid），用于时区转换")
    private Long timeZoneFid;

    /**
     * The type codes are kept as strings, so leading zeros such as in "01" survive.
     */
    @ApiParam(value = "汇率类型：01中间价，02买入价，03卖出价")
    private String rateType;

    @ApiParam(value = "原币，当没有设置原币的映射字段时，此值作为原币种")
    private Long oriCurrencyFid;

    /**
     * Seconds since local midnight in the configured time zone; for example 45000 seconds is 12.5
     * hours, which is 12:30:00.
     */
    @ApiParam(value = "同步汇率时间（该时区下的本地时间，INT类型，单位秒，如 32400 = 09:00:00）")
    private Integer syncRateTime;

    public Long getReqConfFid() {
        return reqConfFid;
    }

    public void setReqConfFid(Long reqConfFid) {
        this.reqConfFid = reqConfFid;
    }

    public Long getTimeZoneFid() {
        return timeZoneFid;
    }

    public void setTimeZoneFid(Long timeZoneFid) {
        this.timeZoneFid = timeZoneFid;
    }

    public String getRateType() {
        return rateType;
    }

    public void setRateType(String rateType) {
        this.rateType = rateType;
    }

    public Long getOriCurrencyFid() {
        return oriCurrencyFid;
    }

    public void setOriCurrencyFid(Long oriCurrencyFid) {
        this.oriCurrencyFid = oriCurrencyFid;
    }

    public Integer getSyncRateTime() {
        return syncRateTime;
    }

    public void setSyncRateTime(Integer syncRateTime) {
        this.syncRateTime = syncRateTime;
    }
}
