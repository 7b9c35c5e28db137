/*
 * Checks permission before the currency sort button acts, and opens the sort form as a modal once
 * the click gets through. The check runs in beforeItemClick, and a denied click is cancelled
 * there, so itemClick never sees it.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CurrencyListPlugin extends AbstractListPlugin {

    private static final String BTN_SORT = "tblsort";
    private static final String SORTFORM = "bd_currency_sort";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (evt.getItemKey().equals(BTN_SORT)) {
            Long orgId = RequestContext.get().getOrgId();
            MainEntityType met = EntityMetadataCache.getDataEntityType(SORTFORM);
            // The app number comes from this list's show parameters and is resolved to an app id
            // below.
            String appNumber = this.getView().getFormShowParameter().getAppId();

            String appid = null;
            if (!StringUtils.isBlank(appNumber)) {
                try {
                    // If resolving the app number throws, the sort entity's own app id is used
                    // instead. A blank app number skips this step, and appid stays null.
                    appid = AppMetadataCache.getAppInfo(appNumber).getId();
                } catch (Exception ex) {
                    appid = met.getAppId();
                }

            }

            // Checks the current user against the sort form in the org dimension for the current
            // org. A return of 0 is treated as denied, and the click is cancelled with a
            // notification.
            if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", orgId, appid, SORTFORM, QUERY_PERM) == 0) {
                getView().showErrorNotification(ResManager.loadKDString("无“币种”的“排序”权限，请联系管理员。", "CurrencyListPlugin_0", "bos-i18nbd-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SORT: {
                showSortForm();
            }
            default: {
                return;
            }
        }

    }

    /**
     * 币种排序
     */
    private void showSortForm() {
        // Shown as a modal with no custom parameters. The sort form gets no context from the list.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(SORTFORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * Permission item id passed to checkPermission for the sort form.
     */
    private static final String QUERY_PERM = "47150e89000000ac";


}
