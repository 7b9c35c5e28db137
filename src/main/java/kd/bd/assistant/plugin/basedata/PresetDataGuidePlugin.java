/*
 * Shows a guide page for importing preset data for the source passed in as the custom parameter
 * "source", and then opens either a version-history dialog or the preset list. afterCreateNewData
 * queries the newest version for that source and its guide text in the current language. It caches
 * that version's id, and caches as JSON the newest other version of the same source not yet
 * updated, then shows the guide text. On confirm, a cached other version opens the history form
 * as a modal dialog; when that dialog returns true, closedCallBack closes this guide. With no
 * such version, confirm opens the source's preset list in a new main tab with the cached version
 * id and closes the guide.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预设数据导入指引界面
 **/
public class PresetDataGuidePlugin extends AbstractFormPlugin{

    private static final String CONFIRM = "confirm";
    private static final String CONTENT = "content";
    private static final String SOURCE = "source";
    private static final String GUIDE_INFO = "guideInfo";
    private static final String VERSION_ID = "versionId";
    private static final String BD_PRE_DATA_VERSION = "bd_predata_version";
    private static final String HISTORY_CALL_BACK = "historyCallBack";
    /**
     * Page-cache key for the JSON of the newest version other than the latest not yet updated;
     * whether it is present decides which form confirm opens.
     */
    private static final String LAST_UN_UPDATE_VERSION_CACHE = "lastUnUpdateVersion";
    private static final String BD_PRESET_HISTORY_ENTITY = "bd_preset_list_history";

    private static final String P_STYLE_COLOR_RED = "<p style=\"color: red\">";
    private static final String P = "</p>";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When source is null or empty, both helpers return empty results, so versionId is null
        // and no other version is cached.
        String source = (String)this.getView().getFormShowParameter().getCustomParam(SOURCE);
        // 获取最新的版本主键和说明
        Map<String, String> versionInfo = this.getLatestVersionInfo(source);
        String versionId = versionInfo.get(VERSION_ID);
        // 缓存版本id 用于列表刷新主版本id
        this.getPageCache().put(VERSION_ID, versionId);
        Html info = this.getView().getControl(CONTENT);
        String guideInfo = versionInfo.get(GUIDE_INFO);
        // The list is sorted by createtime descending, so findFirst below yields the newest
        // version whose id differs from the latest one and whose isupdate is false. If no latest
        // version was found, versionId is null and every such version passes the filter.
        List<DynamicObject> versions = this.getAllPreVersionsBySource(source);
        // 去掉当前最新版本，获取最近一条未更新过的版本信息
        Optional<DynamicObject> lastUnUpdateVersion = versions.stream().filter(dy -> {
            String pk = dy.getPkValue().toString();
            return !pk.equals(versionId) && !dy.getBoolean("isupdate");
        }).findFirst();
        // 如果存在其他版本 则放入版本信息
        lastUnUpdateVersion.ifPresent(dynamicObject -> this.getPageCache().put(LAST_UN_UPDATE_VERSION_CACHE, SerializationUtils.toJsonString(dynamicObject)));
        // guideInfo is null when the source has no version, or when the left join finds no guide
        // row for the current language.
        info.setConent(guideInfo);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (CONFIRM.equals(key)) {
            // 确定
            this.confirm();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Only a Boolean true return closes this guide; a null or false return leaves it open so
        // the user can confirm again.
        if (returnData != null && (boolean) returnData) {
            this.getView().close();
        }
    }

    private void confirm() {
        String source = (String)this.getView().getFormShowParameter().getCustomParam(SOURCE);
        // Without a source there is no form to open, so the click does nothing.
        if (source == null) {
            return;
        }
        String lastUnUpdateVerJson = this.getPageCache().get(LAST_UN_UPDATE_VERSION_CACHE);
        //如果可以获取到最近的未更新版本数据 就弹出对应提示框
        if (!StringUtils.isEmpty(lastUnUpdateVerJson)) {
            // The cached entity was written by SerializationUtils in afterCreateNewData, and its
            // createtime value is passed on as versionTimestamp.
            Map<String, Object> lastUnUpdateMap = SerializationUtils.fromJsonString(lastUnUpdateVerJson, Map.class);
            //如果存在最近的未更新版本
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BD_PRESET_HISTORY_ENTITY);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("versionTimestamp", lastUnUpdateMap.get("createtime"));
            //弹出界面添加回调
            parameter.setCloseCallBack(new CloseCallBack(this, HISTORY_CALL_BACK));
            this.getView().showForm(parameter);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            String billFormId = PresetDataGuideService.getPreSetFormId(source);
            parameter.setBillFormId(billFormId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 获取版本号，前端打开列表时依据版本号获取数据
            parameter.setCustomParam("versionId", getPageCache().get(VERSION_ID));
            this.getView().getParentView().showForm(parameter);
            // Sends the parent view's queued actions, including the list opening, to the client
            // before this guide closes.
            this.getView().sendFormAction(getView().getParentView());
            this.getView().close();
        }
    }

    /**
     * 根据来源获取最新的版本信息
     * @param source 来源
     * @return Map<String, String> 版本信息 version
     */
    private Map<String, String> getLatestVersionInfo(String source) {
        // The language name is used as flocaleid to pick the guide text row of the multilingual
        // table.
        String lang = Lang.get().name();
        HashMap<String, String> result = new HashMap<>(16);
        if (StringUtils.isEmpty(source)) {
            return result;
        }
        // 根据创建时间倒序，获取当前最新版本，如果有多个版本，获取最新首条
        final String sql = "SELECT TOP 1 p.fid, pl.fguideinfo FROM t_bd_preset_version p LEFT JOIN t_bd_preset_version_l pl ON p.fid = pl.fid and pl.flocaleid = ? WHERE p.fsource = ? ORDER BY p.fcreatetime DESC";
        return DB.query(DBRoute.basedata, sql, new Object[]{lang, source}, rs -> {
            while (rs.next()) {
                result.put(VERSION_ID, rs.getString(1));
                result.put(GUIDE_INFO, rs.getString(2));
            }
            return result;
        });
    }

    /**
     * 获取指定来源的所有版本
     * @param source 来源
     * @return List<DynamicObject> 所有版本信息
     */
    private List<DynamicObject> getAllPreVersionsBySource(String source) {
        List<DynamicObject> versions = new ArrayList<>();
        if (StringUtils.isEmpty(source)) {
            return versions;
        }
        // Loads only id, createtime and isupdate, ordered newest first, which the findFirst in
        // afterCreateNewData relies on.
        QFilter sourceFilter = new QFilter("source", "=", source);
        DynamicObject[] preDataVersionArray = BusinessDataServiceHelper.load(BD_PRE_DATA_VERSION,
                "id,createtime,isupdate", sourceFilter.toArray(), "createtime desc");
        if (preDataVersionArray.length > 0) {
            // Arrays.asList gives a fixed-size view of the array; callers only stream over it.
            versions = Arrays.asList(preDataVersionArray);
        }
        return versions;
    }
}
