/*
 * Stand-in for the platform: the StatusConvert operation.
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
}
