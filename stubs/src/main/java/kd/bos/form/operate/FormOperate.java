/*
 * Stand-in for the platform: an operation of a form, by its key, with its option. create gives
 * the class the platform uses for a key: Save, Donothing, StatusConvert (enable, disable),
 * NewEntry, else a plain form operation.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.operate.formop.NewEntry;

public class FormOperate {

    private String operateKey;
    private OperateOption option = OperateOption.create();

    public static FormOperate create(String operateKey, OperateOption option) {
        FormOperate operate;
        switch (operateKey) {
            case "save":
            case "saveandnew":
                operate = new Save();
                break;
            case "donothing":
                operate = new Donothing();
                break;
            case "enable":
            case "disable":
                operate = new StatusConvert();
                break;
            case "newentry":
                operate = new NewEntry();
                break;
            default:
                operate = new FormOperate();
                break;
        }
        operate.operateKey = operateKey;
        operate.option = option == null ? OperateOption.create() : option;
        return operate;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
