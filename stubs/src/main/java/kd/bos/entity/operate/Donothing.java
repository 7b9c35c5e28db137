/*
 * Stand-in for the platform: the Donothing operation.
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
