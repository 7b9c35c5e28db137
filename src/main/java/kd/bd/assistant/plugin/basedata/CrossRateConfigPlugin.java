/*
 * Opens the cross-rate settings form in edit mode. If a bd_exrate_cross record exists, the form
 * opens on the first one returned. If none exists, no primary key is set.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 汇率体系设置业务扩展
 */
public class CrossRateConfigPlugin extends AbstractFormPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The cast requires the form to be shown through a BillShowParameter.
        BillShowParameter formShowParameter = (BillShowParameter) e.getFormShowParameter();
        //修改编辑态
        formShowParameter.setStatus(OperationStatus.EDIT);
        //查询系统是否有已存在的汇率维度单据，有则返回第一个单据id
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bd_exrate_cross", "id", null);
        //为null 或者 长度为0都代表未有存在的数据
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            // Nothing is found, so the status stays EDIT but no primary key is set.
            return;
        }
        //将查找到的已有单据 设置为编辑界面的主键id
        formShowParameter.setPkId(dynamicObjectCollection.get(0).get("id"));
    }


}
