/*
 * Stand-in for the platform: how a bill form is shown: also its record key and bill status.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    /** Sets the status and the bill status that goes with it. */
    @Override
    public void setStatus(OperationStatus status) {
        super.setStatus(status);
        this.billStatus = BillOperationStatus.valueOf(status.name());
    }
}
