/*
 * Stand-in for the platform: the operation that adds an entry row.
 */
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
