/*
 * Stand-in for the platform: a form as its plug-ins see it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IPageCache getPageCache();

    String getPageId();

    <T> T getService(Class<T> service);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showMessage(String title, String message, MessageTypes type);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void sendFormAction(IFormView view);
}
