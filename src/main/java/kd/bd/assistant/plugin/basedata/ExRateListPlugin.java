/*
 * Manages the exchange-rate list. Before the list columns are built, it loads the rate groups from
 * ExRateGrpService and sets them as the drop-down items of the datasource property. When the form
 * is about to open, it switches the bill form to bd_exrate_layout, but only if the
 * bd_exrate_config row enables expiry dates and at least one enabled rate table also has expiry
 * dates on. After an export, it rewrites the Excel file and hides the expiry-date column when the
 * config row disables expiry dates. preOpenForm and afterExportFile read the config the same way
 * and act only when there is exactly one config row. The plugin also hides the iscontainlower
 * control and blocks adding a bill while one fixed tree node has focus.
 */
package kd.bd.assistant.plugin.basedata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.basedata.model.exrate.ExRateGrp;
import kd.bd.assistant.plugin.basedata.service.exrate.ExRateGrpService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>
 * 汇率列表插件：处理汇率相关业务
 * </p>
 */
public class ExRateListPlugin extends AbstractListPlugin {
	/**
	 * The logger is used only by the two catch blocks below.
	 */
	private static final Log logger=LogFactory.getLog(ExRateListPlugin.class);
	/**
	 * 字段：失效日期
	 */
	public static final String EXPIRYDATE="expirydate";
	/**
	 * 汇率业务基础配置
	 */
	public static final String BD_EXRATE_CONFIG="bd_exrate_config";
	/**
	 * 汇率表实体
	 */
	public static final String BD_EXRATETABLE="bd_exratetable";
	/**
	 * 汇率表字段：id
	 */
	public static final String ID="id";

	/**
	 * 列表字段：汇率源
	 */
	private static final String DATASOURCE = "datasource";

	/**
	 * 创建列表列前事件
	 * 1.汇率源以下拉列表展示。
	 * @param args
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
		super.beforeCreateListColumns(args);
		// Any failure while building the items is logged and swallowed, so the combo items stay as
		// they were and the list still opens.
		try {
			//获取所有汇率源
			Map<String, ExRateGrp> numExRateGrpMap = ExRateGrpService.getNumExRateGrpMap();
			//为空，不处理。
			if (null == numExRateGrpMap || numExRateGrpMap.isEmpty()) {
				return;
			}
			//获取字段：汇率源
			IListColumn datasourceColumn = args.getListColumn(DATASOURCE);
			// This check is only a guard: a null or non-ListColumn datasource column stops the
			// method before any items are built.
			if (!(datasourceColumn instanceof ListColumn)) {
				return;
			}
			//下拉项的值为汇率源编号，名称为汇率源名称
			List<ValueMapItem> items =new ArrayList<>(numExRateGrpMap.size());
			for (Map.Entry<String, ExRateGrp> entry : numExRateGrpMap.entrySet()) {
				ExRateGrp grp = entry.getValue();
				if (null == grp) {
					continue;
				}
				// The group number becomes the stored value and the group name becomes the label.
				// For example, number "A" with name "B" gives value "A" shown as "B".
				// String.valueOf turns a null number or name into the text "null". The item order
				// follows the map's iteration order.
				ValueMapItem item =new ValueMapItem("", String.valueOf(grp.getNumber()), new LocaleString(String.valueOf(grp.getName())));
				items.add(item);
			}
			// The items are written to the datasource property of the list's entity type, not to
			// the column object. If that property is not a ComboProp, nothing changes.
			IDataEntityProperty prop = this.getModel().getDataEntityType().findProperty(DATASOURCE);
			if (prop instanceof ComboProp) {
			//汇率源字段设置下拉选项。
				((ComboProp)prop).setComboItems(items);
			}
		}catch(Exception e) {
			logger.error("ExRateListPlugin_beforeCreateListColumns_error.", e);
		}
	}

	/**
	 * 完成绑定数据事件。
	 * 1.将包含下级按钮隐藏
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// This runs on every data bind, so the control is hidden again after each refresh.
		this.getView().setVisible(Boolean.FALSE, "iscontainlower");
	}

	/**
	 * 打开表单之前事件。
	 * 1.读取汇率业务基础配置中是否启用了失效日期
	 * 2.若是，判断有没有存在启用且失效日期字段为 true 的汇率表
	 * 3.若存在，单据表单改为 bd_exrate_layout
	 * @param args
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		//汇率业务基础配置
		DynamicObjectCollection exRateConfig = QueryServiceHelper.query(BD_EXRATE_CONFIG,
				ID+","+EXPIRYDATE,
				new QFilter[] { });
		//是否启用了失效日期
		boolean expiryDateEnabled=false;
		// Zero rows or more than one row leave expiryDateEnabled false, so the default bill form is kept.
		if (exRateConfig!=null&&exRateConfig.size()==1) {
			expiryDateEnabled = exRateConfig.get(0).getBoolean(EXPIRYDATE);
		}
		//启用了失效日期
		if (expiryDateEnabled) {
			//构造过滤器
			QFilter[] filters=new QFilter[] {
					new QFilter(EXPIRYDATE, "=","1"),
					new QFilter("enable", "=","1"),
					};
			// Both filters must match the same rate table: expirydate set to 1 and enable set to
			// 1.
			boolean exists = QueryServiceHelper.exists(BD_EXRATETABLE, filters);
			if (exists) {
				//存在启用了失效日期的汇率表，改用 bd_exrate_layout 表单
				((ListShowParameter)args.getSource()).setBillFormId("bd_exrate_layout");
			}
		}

	}

	/**
	 * 显示单据前事件：
	 * 1.焦点在根节点时不允许新增数据，提示先选择汇率表
	 * @param e
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {

		TreeView tv = this.getControl("treeview");
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		// The block applies only to this fixed node id and only when the bill status is ADDNEW.
		// Viewing or editing from the same node is not stopped.
		if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId) && "ADDNEW".equals(e.getParameter().getBillStatus().toString())) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择汇率表后再进行操作。", "ExRateListPlugin_0", "bos-i18nbd-formplugin"));
			// Cancelling the event stops the bill form from opening, after the user has been shown
			// the error.
			e.setCancel(true);
		}
	}

	/**
	 * 导出记录之后
	 * 1.汇率要根据汇率参数查看是否需要隐藏“失效日期”列。
	 * @param event
	 */
	@Override
	public void afterExportFile(ExportFileEvent event) {


		//更新导出的excel
		File file = event.getFile();
		// Without an exported file there is nothing to rewrite, and super.afterExportFile is
		// skipped too.
		if(file == null)
		{
			return;
		}

		try(FileInputStream fis = new FileInputStream(file);
			Workbook wb = new XSSFWorkbook(fis)) {

			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				//汇率业务基础配置
				DynamicObjectCollection exRateConfig = QueryServiceHelper.query(BD_EXRATE_CONFIG,
						ID+","+EXPIRYDATE,
						new QFilter[] { });
				//是否启用了失效日期
				boolean expiryDateEnabled=false;
				if (exRateConfig!=null&&exRateConfig.size()==1) {
					expiryDateEnabled = exRateConfig.get(0).getBoolean(EXPIRYDATE);
					if (!expiryDateEnabled) {
						Sheet sheet = wb.getSheetAt(0);

						// The header row is normally row 0. If row 0 has exactly one cell, the
						// header is taken from row index 3 instead. For example, a lone title cell
						// in row 0 makes the loop scan the fourth row.
						Row row = sheet.getRow(0);
						if(row != null && row.getLastCellNum() == 1)
						{
							row = sheet.getRow(3);
						}
						// Cells are scanned left to right and compared with the localized
						// expiry-date caption. Only the first matching column is hidden, then the
						// loop stops.
						for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
							Cell cell = row.getCell(i);
							if (cell != null) {
								String stringCellValue = cell.getStringCellValue();
								if (StringUtils.isNotEmpty(stringCellValue)
										&& stringCellValue.equals(ResManager.loadKDString("失效日期", "ExRateListPlugin_1", "bos-i18nbd-formplugin"))) {
									//将失效日期列隐藏
									sheet.setColumnHidden(i, true);
									break;
								}
							}
						}
					}
				}
				// The workbook is written back whenever no exception occurs, even when no column
				// was hidden or the config did not have exactly one row. The file is replaced only
				// now, so an exception above leaves the export as it was.
				wb.write(out);
				Files.write(file.toPath(), out.toByteArray());
			}
		} catch (Exception ex) {
			// Errors are only logged, and super.afterExportFile still runs afterwards.
			logger.error("exrate export exception",ex);
		}
		super.afterExportFile(event);
	}
}
