/*
 * Lets the user pick a country or region that has administrative division preset data and returns
 * the matching source key to the calling form. On new data the combo is filled from preset data
 * version records whose source is not bd_country, with cn preselected. The OK button turns the
 * choice into a key, returns it and closes.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 行政区域预置数据国家/地区表单控制类
 */
public class AdminDivisionPreCountryPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String COUNTRY = "country";
    private static final String BD_COUNTRY = "bd_country";
    private static final String BD_PRE_DATA_VERSION = "bd_predata_version";

    /**
     * 新加载当前表单的数据
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 仅查询来源不是国家基础资料的预置数据
        DynamicObjectCollection versionRows = QueryServiceHelper.query(BD_PRE_DATA_VERSION, COUNTRY,new QFilter("source","!=",BD_COUNTRY).toArray());
        // Null countries are dropped and duplicates collapse in the set, so each country is
        // queried once.
        Set<Object> countryIds = versionRows.stream().filter(dy -> dy.get(COUNTRY) != null).map(dy -> dy.get(COUNTRY)).collect(Collectors.toSet());
        ORM orm = ORM.create();
        // Multilanguage loading is switched on before the query so the names used as captions
        // carry their localized values.
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection countries = orm.query(BD_COUNTRY, "id,name,twocountrycode", new QFilter("id", "in", countryIds).toArray(), "id asc");
        ComboEdit comboEdit = this.getControl(COUNTRY);
        List<ComboItem> comboItems = new ArrayList<>(26);
        for (DynamicObject dy : countries) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(dy.get("name").toString()));
            // The combo value is the lower-cased two-letter code, which click appends to the key.
            comboItem.setValue(dy.getString("twocountrycode").toLowerCase());
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);
        this.getModel().setValue(COUNTRY,"cn");
    }

    /**
     * 注册控件监听事件
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only btnok is registered as a click listener, so the source is cast to Button.
        Button source = (Button) evt.getSource();
        if (BTN_OK.equals(source.getKey())) {
            String value = (String) this.getModel().getValue(COUNTRY);
            // Nothing is returned and the form stays open until a country is chosen.
            if(value == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择国家或地区。", "AdminDivisionPreCountryPlugin_0", "bos-i18nbd-formplugin", new Object[0]));
                return;
            }
            String sourceKey = "bd_admindivision";
            // cn maps to bd_admindivision itself; any other code is suffixed, e.g. us gives
            // bd_admindivision_us.
            if(!"cn".equals(value)){
                sourceKey += "_" + value;
            }
            this.getView().returnDataToParent(sourceKey);
            this.getView().close();
        }
    }

}
