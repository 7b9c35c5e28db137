/*
 * Runs a cross-rate calculation for the chosen exchange-rate table and date range when OK is
 * pressed, then closes the form and reports the outcome on the parent list. beforeClick passes the
 * table and the start and end dates to CrossRateUtil.calculateCrossRate. It compares the returned
 * code with the success code to choose a success or an error notification, and shows the result's
 * message in either case.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.nacos.api.model.v2.ErrorCode;
import com.alibaba.nacos.api.model.v2.Result;

import java.util.Date;
import java.util.EventObject;

import kd.bd.assistant.plugin.util.CrossRateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public class ExRateCalculatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String code = control.getKey();
        if("btnok".equals(code)){
            // Cancelling first stops the button's default OK handling, so this method does all of
            // the work itself.
            evt.setCancel(true);
            DynamicObject exRateTableDy = (DynamicObject)this.getModel().getValue("exratetable");
            Date startDate = (Date)this.getModel().getValue("exratedate_startdate");
            Date endDate = (Date)this.getModel().getValue("exratedate_enddate");
            Result result = CrossRateUtil.calculateCrossRate(exRateTableDy, startDate, endDate);
            this.getView().close();
            // The notification and the list refresh happen only when the parent is a list view;
            // otherwise the result is not shown after the form closes.
            if(this.getView().getParentView() != null && this.getView().getParentView() instanceof ListView) {
                if(ErrorCode.SUCCESS.getCode().equals(result.getCode())){
                    this.getView().getParentView().showSuccessNotification(result.getMessage());
                }else{
                    this.getView().getParentView().showErrorNotification(result.getMessage());
                }
                ((ListView)this.getView().getParentView()).refresh();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }
}
