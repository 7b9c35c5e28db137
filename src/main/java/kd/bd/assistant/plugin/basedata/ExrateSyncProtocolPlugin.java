/*
 * Shows the exchange-rate sync notice form and handles its confirmation. Before binding, it loads
 * four localized notice texts, wraps each in an indented paragraph and puts the resulting HTML
 * into the htmlap control. When a Donothing operation runs, it returns TRUE to the parent form if
 * the exratesync custom parameter is true, and then closes the form.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 汇率同步协议插件
 */
public class ExrateSyncProtocolPlugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The htmlap control is cast to Html, so the form must define it as an HTML control.
		Html info = this.getView().getControl("htmlap");

		String disclaimer = ResManager.loadKDString(
				"云帆提供了中国人民银行每日发布的人民币中间价、中国人民银行发布的人民币汇率，仅供用户参考， "
						+ "云帆不保证该数据的准确性、及时性、永久可用性。未经云帆许可，不得以商业目的转载全部或部分数据内容。",
				"ExrateSyncProtocolPlugin_001", "bos-i18nbd-formplugin");

		String usageNotice = ResManager.loadKDString(
				"用户不应当将本功能展示的汇率作为实际记账的依据，用户应当根据所适用的会计准则，按照实际汇率进行调整；"
						+ "否则由此导致的不利后果将由用户自行承担。",
				"ExrateSyncProtocolPlugin_002", "bos-i18nbd-formplugin");

		String liabilityNotice = ResManager.loadKDString(
				"云帆及其雇员无须以任何方式就汇率信息传递或传送的失误、不准确或错误对用户或任何其他单位、个人负任何直接或间接的责任。",
				"ExrateSyncProtocolPlugin_003", "bos-i18nbd-formplugin");

		String damagesNotice = ResManager.loadKDString(
				"在法律允许的范围内，在此声明，云帆不承担用户或任何单位、个人就使用或未能使用云帆产品中的汇率信息所引致的任何直接、间接、附带、从属、特殊、惩罚性或惩戒性的损害赔偿（包括但不限于收益、预期利润的损失或失去的业务、未实现预期的资金节省）。",
				"ExrateSyncProtocolPlugin_004", "bos-i18nbd-formplugin");

		String guideInfo = "<p style=\"text-indent: 2em\">%1$s</p><p style=\"text-indent: 2em\">%2$s</p><p style=\"text-indent: 2em\">%3$s</p><p style=\"text-indent: 2em\">%4$s</p>";
		// The placeholders %1$s to %4$s are filled in the order: disclaimer, usage, liability,
		// damages. Each text becomes its own paragraph indented by 2em.
		guideInfo = String.format(guideInfo, disclaimer, usageNotice, liabilityNotice, damagesNotice);

		info.setConent(guideInfo);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// If the custom parameter is missing, the value is null, which the check below treats the
		// same as false.
		Boolean exratesync = (Boolean) formShowParameter.getCustomParam("exratesync");
		// Only Donothing operations are handled here; all other operations pass through unchanged.
		if (source instanceof Donothing) {
			if (exratesync != null && exratesync.booleanValue()) {
				this.getView().returnDataToParent(Boolean.TRUE);
			}
			// The form closes whether or not data was returned, so the parent receives TRUE only
			// when exratesync is set.
			this.getView().close();
		}
	}

}
