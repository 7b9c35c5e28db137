/*
 * Edit form for the administrative division levels of one country. When a new record is created it
 * takes the country id from the form's custom parameter and proposes the next free level number
 * from that country's stored levels. Before a save it rejects a level already used by another
 * record of the same country, then takes a distributed lock on the country and level pair and
 * cancels the save if the lock is held; a lock taken is released once the save has run. On close
 * it refreshes the parent page's list.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行政区划级次编辑页面
 */
public class AdminDivisionLevelEditPagePlugin extends AbstractFormPlugin implements ClickListener {
    private final static Log logger = LogFactory.getLog(AdminDivisionLevelEditPagePlugin.class);
    private static final String COUNTRY = "country";
    private static final String LEVEL = "LEVEL";
    /** The lock this form's save holds until afterDoOperation. */
    private DLock saveLock;

    /**
     * 初始化插件
     */
    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // With no "id" parameter the country and level stay empty and no level is proposed.
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        if (id == null || "".equals(id)) {
            return;
        }
        Long countryId = Long.valueOf(id);
        getModel().setValue(COUNTRY, countryId);
        DynamicObjectCollection dos = QueryServiceHelper.query("bd_admindivisionlevel", "id,level", new QFilter[]{new QFilter(COUNTRY, "=", countryId)});
        List<Integer> levels = new ArrayList<>(dos.size());
        for (DynamicObject dynamicObject : dos) {
            levels.add((Integer) dynamicObject.get(LEVEL));
        }
        // Passing through a HashSet drops duplicate levels, so count is the number of distinct
        // levels.
        levels = new ArrayList<>(new HashSet(levels));
        int count = levels.size();
        // A country with no levels yet starts at level 1.
        if (count <= 0) {
            this.getModel().setValue(LEVEL, 1);
            return;
        }
        // If the distinct levels are 1..n with no gaps, the largest equals the count. For example,
        // {1,2,3} gives max 3 and count 3, so 4 is proposed.
        if (Collections.max(levels) == count) {
            this.getModel().setValue(LEVEL, count + 1);
            return;
        }
        // Sorting lets the loop find the first gap. For example, {1,2,5} proposes 3 from the 2→5
        // step.
        levels = levels.stream().sorted().collect(Collectors.toList());
        for (int i = 0; i < levels.size() - 1; i++) {
            if (levels.get(i + 1) - levels.get(i) > 1) {
                this.getModel().setValue(LEVEL, levels.get(i) + 1);
                return;
            }
        }
        // Reached when there is no gap but the largest level differs from the count, such as
        // {2,3}. The missing level 1 is then proposed.
        this.getModel().setValue(LEVEL, 1);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
//        重新加载父页面数据
        this.getView().getParentView().updateView("billlistap");
		// Sends the queued refresh of the "billlistap" control to the parent view so the list
		// shows the saved levels.
		this.getView().sendFormAction(this.getView().getParentView());

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String saveOpKey = "save";
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the "save" operation is checked. Other operations pass through unchanged.
        if (StringUtils.equals(saveOpKey, formOperate.getOperateKey())) {

            String errorMsg = ResManager.loadKDString("行政级次已存在。", "AdminDivisionLevelEditPagePlugin_0", "bos-i18nbd-formplugin");
            int newLevel = (int) this.getModel().getValue("level");
            DynamicObject country = (DynamicObject) this.getModel().getValue(COUNTRY);
            Long countryId = (Long) country.getPkValue();
            // 判断该级次是否存在,存在给出提示
            Object id = this.getModel().getValue("id");

            QFilter qFilter = new QFilter(COUNTRY, "=", countryId);
            qFilter.and(new QFilter("level", "=", newLevel));
            // When editing, the record's own id is excluded so saving an unchanged level does not
            // count as a duplicate.
            if (id != null) {
                qFilter.and("id", "!=", id);
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_admindivisionlevel", "id", new QFilter[]{qFilter});

			// Any other record with this country and level cancels the save and shows the message.
			if (dynamicObjects.size() > 0) {
				args.setCancel(true);
				args.setCancelMessage(errorMsg);
				this.getView().showErrorNotification(errorMsg);
				return;
            }
            // The lock key joins the country id and the level, so concurrent saves of the same
            // pair compete for one lock.
            String lockKey = "bos/adminDivisionLevel/save" + countryId + newLevel;
            DLock lock = DLock.create(lockKey);
			try {
				// A failed tryLock means another save of the same pair holds the lock. This save
				// is cancelled with the same duplicate message.
				if (!lock.tryLock()) {
					logger.info("===========新增失败，行政区划级次已存在===========");
					args.cancel = true;
					args.setCancel(true);
					args.setCancelMessage(errorMsg);
					this.getView().showErrorNotification(errorMsg);
					return;
                }
                this.saveLock = lock;
            } catch (Exception ex) {
                // An exception while locking also cancels the save, but with a separate message
                // that tells the user to contact the administrator.
                args.cancel = true;
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("行政区划新增异常，请联系管理员。", "AdminDivisionLevelEditPagePlugin_1", "bos-i18nbd-formplugin"));
                this.getView().showErrorNotification(ResManager.loadKDString("行政区划新增异常，请联系管理员。", "AdminDivisionLevelEditPagePlugin_1", "bos-i18nbd-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The save has stored the level, so a concurrent save of the same pair now finds it.
        if (this.saveLock != null) {
            this.saveLock.unlock();
            this.saveLock = null;
        }
    }
}
