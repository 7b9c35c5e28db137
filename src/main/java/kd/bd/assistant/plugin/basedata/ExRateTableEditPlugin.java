/*
 * Drives the exchange-rate table edit form. Before binding, it shows the forbidmodifyrate control
 * only when some bd_exrate_config row has ratecontrol set to true. After binding, it hides the
 * expirydate field when the single config row disables expiry dates. After a successful
 * saveandnew, it opens a new floating bd_exratetable form. When expirydate changes, it looks up
 * the stored table by its number and, if bd_exrate_tree already holds rates for that table, shows
 * an error and sets the field back to its previous value.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 汇率表编辑插件
 * </p>
 */
public class ExRateTableEditPlugin extends AbstractFormPlugin{

	/**
	 * 字段：失效日期
	 */
	public static final String EXPIRY_DATE="expirydate";
	/**
	 * 字段：编码
	 */
	public static final String NUMBER="number";
	/**
	 * 实体：即期汇率数据
	 */
	public static final String BD_EXRATE_TREE="bd_exrate_tree";
	/**
	 * 字段：汇率表
	 */
	public static final String EXCTABLE="exctable";
	/**
	 * 实体：汇率表
	 */
	public static final String BD_EXRATETABLE="bd_exratetable";
	/**
	 * 实体：汇率业务参数配置
	 */
	public static final String BD_EXRATE_CONFIG="bd_exrate_config";

	/**
	 * 数据绑定前事件
	 * 1.查询汇率业务参数中是否启用“汇率控制”，启用则显示“禁止修改汇率”，否则隐藏
	 * @param e
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//构造过滤器
		QFilter filter=new QFilter("ratecontrol","=",Boolean.TRUE);
		//查询是否启用了汇率控制
		boolean exists = QueryServiceHelper.exists(BD_EXRATE_CONFIG, filter.toArray());
		//表单”禁止修改汇率“按钮设置是否可见。
		this.getView().setVisible(exists, new String[] { "forbidmodifyrate" });
	}


	/**
	 * 完成绑定数据事件
	 * 1.检查业务参数中是否启用“失效日期”，若未启用需要隐藏字段：失效日期。
	 * @param e 完成绑定的事件源  对象
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//汇率业务基础配置
		DynamicObjectCollection exRateConfig = QueryServiceHelper.query(BD_EXRATE_CONFIG,
				"id,"+EXPIRY_DATE,
				new QFilter[] { });
		// With zero rows or several rows the field stays visible, matching the single-row rule
		// used by the list plugin.
		if (exRateConfig!=null&&exRateConfig.size()==1) {
			boolean isOpen = exRateConfig.get(0).getBoolean(EXPIRY_DATE);
			if (!isOpen) {
				//未启用失效日期，隐藏该字段。
				this.getView().setVisible(Boolean.FALSE, new String[] { EXPIRY_DATE });
			}
		}

	}

	/*
	 * 数据操作后事件
	 * 1.“关闭”操作不处理；操作成功且为“保存并新增”时打开新的汇率表编辑页面
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs)
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operationKey=afterDoOperationEventArgs.getOperateKey();
		// The close operation returns before the operation result is read.
		if ("close".equals(operationKey)) {
			return;
		}
		boolean result=afterDoOperationEventArgs.getOperationResult().isSuccess();
		if (!result) {
			return;
		}
		// Only formId is passed, and the new form is shown as a floating window over the current
		// view.
		if ("saveandnew".equals(operationKey)) {
			Map<String, Object> para = new HashMap<>();
			para.put("formId", BD_EXRATETABLE);
			final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			getView().showForm(showParameter);
		}

	}

	/**
	 * 汇率表属性修改事件处理：
	 * 1.失效日期：
	 * 		➢ 从“不控制”到“控制”：没有汇率的汇率表可以修改成功，有汇率的汇率表禁止修改，并提示用户“汇率表已存在汇率数据，不能开启。”
	 * 		➢ 从“控制”到“不控制”：没有汇率的汇率表可以修改成功，有汇率的汇率表禁止修改，并提示用户“汇率表已存在汇率数据，不能关闭。”
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (EXPIRY_DATE.equals(name)) {
			Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
			// The table is located by the number currently in the model. If no stored table has
			// that number, id 0 is used for the rate lookup instead.
			Object number = this.getModel().getValue(NUMBER);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATETABLE,
					new QFilter(NUMBER, "=", number).toArray());
			//当前汇率表是否存在“汇率”
			boolean exists = QueryServiceHelper.exists(BD_EXRATE_TREE, new QFilter(EXCTABLE, "=", dynamicObject==null?Long.valueOf(0L):dynamicObject.getPkValue())
					.toArray());
			//汇率表存在汇率是不能修改失效日期字段的
			if (exists&&newValue) {
				this.getView().showErrorNotification(ResManager
						.loadKDString("汇率表已存在汇率数据，不能开启。", "ExRateTableEditPlugin_0", "bos-i18nbd-formplugin"));
				// The reset value is set between beginInit and endInit on the data entity, and
				// updateView refreshes the field shown on screen.
				this.getModel().getDataEntity().beginInit();
				this.getModel().setValue(EXPIRY_DATE, Boolean.FALSE);
				this.getView().updateView(EXPIRY_DATE);
				this.getModel().getDataEntity().endInit();
			} else if (exists) {
				this.getView().showErrorNotification(ResManager
						.loadKDString("汇率表已存在汇率数据，不能关闭。", "ExRateTableEditPlugin_1", "bos-i18nbd-formplugin"));
				this.getModel().getDataEntity().beginInit();
				this.getModel().setValue(EXPIRY_DATE, Boolean.TRUE);
				this.getView().updateView(EXPIRY_DATE);
				this.getModel().getDataEntity().endInit();
			}
		}
	}

}
