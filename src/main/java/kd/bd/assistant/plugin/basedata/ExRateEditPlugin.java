/*
 * Drives the maintenance form for one exchange-rate record (bd_exrate_tree): a source currency, a
 * target currency, an exchange-rate table, an effective date, an optional expiry date, and a
 * direct and an indirect rate. Form events set up state in this order: preOpenForm, then
 * initialize, afterCreateNewData or afterCopyData, beforeBindData and afterBindData. Field edits
 * then pass through propertyChanged, which always runs lockSrcTarCur before exratePropertyChanged.
 * Save is vetted in beforeDoOperation, and spreadsheet imports are checked row by row in
 * afterImportData. The isFirst flag and the currency, table and date values in the model are the
 * state shared across these handlers; rate precision comes from ExchangeRateService and the
 * bd_exrate_config precisioncontrol flag.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @Description 汇率维护插件
 */
public class ExRateEditPlugin extends AbstractFormPlugin {
	
	/**
	 * Written to only when a fixed boundary date fails to parse in the expiry-date or
	 * effective-date branches of exratePropertyChanged.
	 */
	private static final Log logger = LogFactory.getLog(ExRateEditPlugin.class);
	private static final String EXCTABLE = "exctable";
	private static final String BD_CURRENCY = "bd_currency";
	private static final String INDIRECTEXRATE = "indirectexrate";
	private static final String EXCVAL = "excval";
	private static final String ORGCUR = "orgcur";
	private static final String CUR = "cur";
	private static final String BD_EXRATE_TREE = "bd_exrate_tree";
	private static final String EFFECTDATE = "effectdate";
	private static final String BTNSAVE1 = "btnsave1";
	private static final String BTNSAVE = "btnsave";
	public static final String BD_EXRATE_CONFIG = "bd_exrate_config";
	private static final String PRECISION_CONTROL = "precisioncontrol";
	/**
	 * Fallback rate scale when no currency-pair precision is configured, and the scale of the zero
	 * used in the zero comparisons; compareTo ignores scale, so any zero such as 0.00 still
	 * matches.
	 */
	private static final int DEFAULT_SCALE = 10;
	public static final String BD_EXRATETABLE = "bd_exratetable";
	public static final String ID = "id";
	
    /**
     * Lets only the first rate typed after the form is initialized derive its counterpart; once it
     * is false, later edits to either rate leave the other rate untouched.
     */
    private boolean isFirst = true;// 默认是第一次录入
    public static final String EXPIRYDATE = "expirydate";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter parameter = (BaseShowParameter) e.getFormShowParameter();
        if (parameter.getStatus().equals(OperationStatus.EDIT)) {
            Object pkId = parameter.getPkId();
            if (pkId != null) {
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, BD_EXRATE_TREE);
                if (dy != null && "FX_002".equals(dy.getString("datasource"))) {
                    // 指定数据源的汇率设为只读
                    parameter.setStatus(OperationStatus.VIEW);
                }
            }
        }
    }

    @Override
    public void initialize() {
        isFirst = true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Save operation is vetted; every other operation passes straight through.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            BigDecimal exrate = (BigDecimal) getModel().getValue(EXCVAL);
            BigDecimal indirectExrate = (BigDecimal) getModel().getValue(INDIRECTEXRATE);
            // Both rates must be zero to cancel; a single non-zero rate is enough to save. For
            // example, direct 7.2 with indirect 0 passes this check.
            if ((BigDecimal.ZERO.setScale(DEFAULT_SCALE).compareTo(exrate) == 0)
                && (BigDecimal.ZERO.setScale(DEFAULT_SCALE).compareTo(indirectExrate) == 0)) {
                getView().showTipNotification(
                    ResManager.loadKDString("直接汇率和间接汇率不能同时为空。", "ExRateEditPlugin_0", "bos-i18nbd-formplugin"));
                args.setCancel(true);
            }
            // 日期检验
            if (!checkValueRepeat()) {
                // The overlap check runs even when the zero check has already cancelled, so the
                // user may see both notifications for a single save attempt.
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns false and shows an error when another record with the same table, source currency
     * and target currency has a date range that overlaps the form's range. When no expiry date is
     * entered, the check is skipped entirely and the method returns true.
     */
    private boolean checkValueRepeat() {
        Object value = getModel().getValue(EXPIRYDATE);
        DynamicObject excTable = (DynamicObject) getModel().getValue(EXCTABLE);
        DynamicObject orgCur = (DynamicObject) getModel().getValue(ORGCUR);
        DynamicObject cur = (DynamicObject) getModel().getValue(CUR);
        Date effectDate1 = (Date) getModel().getValue(EFFECTDATE);
        BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
        BillOperationStatus billStatus = baseShowParameter.getBillStatus();
        Object pkId = baseShowParameter.getPkId();
        // 获取有效时间
        if (value != null) {
            Date expiryDate1 = (Date) value;
            // The query returns every record of the same table and currency pair, and the ranges
            // are compared in memory through dateIsOverlap rather than in the filter.
            QFilter qFilter = new QFilter("exctable", "=", excTable.getPkValue());
            qFilter.and("orgcur", "=", orgCur.getPkValue());
            qFilter.and("cur", "=", cur.getPkValue());
            DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query(BD_EXRATE_TREE, "id,effectdate,expirydate", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // In ADDNEW status nothing is skipped. Otherwise the record being edited is
                // skipped by primary key, so it is not reported as overlapping with itself.
                if (!BillOperationStatus.ADDNEW.equals(billStatus)) {
                    if (pkId != null) {
                        if (pkId.equals(dynamicObject.get("id"))) {
                            continue;
                        }
                    }
                }
                // A stored record with a null effective or expiry date always counts as
                // overlapping, because dateIsOverlap returns true whenever any bound is null.
                Date effectDate2 = dynamicObject.getDate("effectdate");
                Date expiryDate2 = dynamicObject.getDate("expirydate");
                // 判断时间是否有交集
                boolean dateIsOverlap = this.dateIsOverlap(effectDate1, expiryDate1, effectDate2, expiryDate2);
                if (dateIsOverlap) {
                    String message = String.format(
                        ResManager.loadKDString("“%1$s”/“%2$s”在生效期内的汇率已存在，请修改。", "ExRateEditPlugin_1",
                            "bos-i18nbd-formplugin"),
                        orgCur.getString("name"), cur.getString("name"));
                    // Stops at the first conflict, so only one error is shown even if several
                    // records overlap.
                    this.getView().showErrorNotification(message);
                    return false;
                }
            }

        }
        return true;
    }

    /**
     *@description 新增时按汇率表带出目标币
     *@param e 新建事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the form is created with a preset rate table, the table's own currency (cur.id read
        // as curid) is copied into the target currency field.
        DynamicObject exratetableItem = (DynamicObject) this.getModel().getValue(EXCTABLE);
        if (exratetableItem != null) {
            QFilter qfilter = new QFilter("id", "=", exratetableItem.get("id"));
            exratetableItem = QueryServiceHelper.queryOne(BD_EXRATETABLE, "cur.id curid", new QFilter[] {qfilter});
            this.getModel().setValue("cur", exratetableItem.get("curid"));
        }
        // Runs after the target currency is set so that lockSrcTarCur sees the final currency pair
        // and sets the rate fields' enablement and values to match.
        lockSrcTarCur(false);
    }
    
    /**
     * 绑定数据之前
     *@param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        
        //判断汇率设置页面是否显示直接汇率/间接汇率精度字段
        QFilter qFilter = new QFilter(PRECISION_CONTROL, "=", Boolean.TRUE);
        // The configuration check is global: any bd_exrate_config row with precisioncontrol true
        // hides the precision field, whatever the currency pair.
        if (QueryServiceHelper.exists(BD_EXRATE_CONFIG, qFilter.toArray())) {
            getView().setVisible(Boolean.FALSE, new String[] {"precision"});
        }
        
        // The order of these calls matters. The lock may overwrite the rates with 1 or 0, the
        // scale is then applied to the rate controls, and the zero check below reads the rates as
        // they stand after the lock.
        this.lockSrcTarCur(false);
        this.setExRatePrecision();
        this.setExRateShowTailZero();
        
        BigDecimal exrate = (BigDecimal) this.getModel().getValue(EXCVAL);
        BigDecimal indirectExrate = (BigDecimal) this.getModel().getValue(INDIRECTEXRATE);
        // A missing or zero rate disables both save buttons. The first rate entry in
        // exratePropertyChanged enables them again.
        if (exrate == null || indirectExrate == null || BigDecimal.ZERO.compareTo(exrate) == 0
            || BigDecimal.ZERO.compareTo(indirectExrate) == 0) {
            this.getView().setEnable(Boolean.FALSE, new String[] {BTNSAVE1, BTNSAVE});
        }
        
    }

    @Override
    public void afterBindData(EventObject e) {
        // Shows the expiry-date field only when the selected rate table has an expirydate property
        // whose flag is true, and makes it required in that case. It then ties the two date
        // pickers to each other.
        super.afterBindData(e);
        DynamicObject excTable = (DynamicObject)getModel().getValue(EXCTABLE);
        DateEdit expiryDateEdit = this.getView().getControl(EXPIRYDATE);
        if (excTable != null){
            // The rate table is loaded in full, because the reference held in the model may not
            // carry the expirydate flag; containsProperty below guards against table schemas that
            // lack it.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATETABLE,new QFilter(ID, "=", excTable.getPkValue()).toArray());
            if (dynamicObject != null){
                boolean isContains = dynamicObject.containsProperty(EXPIRYDATE);
                if (isContains){
                    boolean isOpen = dynamicObject.getBoolean(EXPIRYDATE);
                    if (!isOpen){
                        this.getView().setVisible(Boolean.FALSE,new String[]{EXPIRYDATE});
                    }else {
                        expiryDateEdit.setMustInput(true);
                    }
                }else {
                    this.getView().setVisible(Boolean.FALSE,new String[]{EXPIRYDATE});
                }
            }
        }
        Date effectDate = (Date)this.getModel().getValue(EFFECTDATE);
        Date expiryDate = (Date)this.getModel().getValue(EXPIRYDATE);
        DateEdit effectDateEdit = this.getView().getControl(EFFECTDATE);
        // The two pickers bound each other: the effective date becomes the earliest date
        // selectable for expiry, and the expiry date becomes the latest date selectable for the
        // effective date.
        if (effectDate != null && expiryDateEdit != null){
            expiryDateEdit.setMinDate(effectDate);
        }if (expiryDate != null && effectDateEdit != null){
            effectDateEdit.setMaxDate(expiryDate);
        }
    }

    /**
     * 
     * @Description 启用精度控制时，汇率字段不显示尾部的零
     *
     * @return void
     */
    private void setExRateShowTailZero() {

        // Queries the same global configuration flag as beforeBindData and pushes item.sz=false
        // into the metadata of both rate controls; the map has the same nested item shape that
        // setExRatePrecision2Ui uses.
        QFilter qFilter = new QFilter(PRECISION_CONTROL, "=", Boolean.TRUE);
        boolean exists = QueryServiceHelper.exists(BD_EXRATE_CONFIG, qFilter.toArray());
        if (exists) {
            Map<String, Object> map = new HashMap<String, Object>(16);
            Map<String, Object> itemMap = new HashMap<String, Object>(16);
            map.put("item", itemMap);
            itemMap.put("sz", Boolean.FALSE); 
            this.getView().updateControlMetadata(INDIRECTEXRATE, map);
            this.getView().updateControlMetadata(EXCVAL, map);
        }
    }

    /**
     *@description 按原币和目标币的汇率精度设置直接汇率/间接汇率字段的精度，查看状态下取与已生效汇率小数位数的较大值
     */
    private void setExRatePrecision() {
        // Applies the currency pair's configured precision to both rate controls, and does nothing
        // if either currency is missing or no precision is configured. In VIEW status the scale is
        // widened so that digits already stored are not cut off. For example, a configured 4 with
        // a stored 6.123456 displays 6 places.
        DynamicObject sourceCur = (DynamicObject)this.getModel().getValue(ORGCUR);
        DynamicObject targetCur = (DynamicObject)this.getModel().getValue(CUR);
        
        if (sourceCur == null || targetCur == null) {
            return;
        }
        
        // The primary keys are turned into Long through their string form, so any key type that
        // prints as a number works here.
        Long currency1 = Optional.of(sourceCur).map(item -> Long.valueOf(item.getPkValue().toString())).orElse(null);
        Long currency2 = Optional.of(targetCur).map(item -> Long.valueOf(item.getPkValue().toString())).orElse(null);

        BigDecimal exRatePrecision = ExchangeRateService.getExRatePrecision(currency1, currency2);
        if (exRatePrecision != null) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            int scale = exRatePrecision.intValue();

            if (status == OperationStatus.VIEW) {
                Timestamp effectedTime = (Timestamp)this.getModel().getValue(EFFECTDATE);
                DynamicObject exRateTable = (DynamicObject)this.getModel().getValue(EXCTABLE);
                // In VIEW status this assumes the rate table is set and its key is a Long, and
                // that the effective date is held as a Timestamp.
                Long exRateTableId = (Long)exRateTable.getPkValue();
                int effectedLongestScale = getEffectedLongestScale(currency1, currency2, effectedTime, exRateTableId);
                scale = Math.max(exRatePrecision.intValue(), effectedLongestScale);
            }
            this.setExRatePrecision2Ui(scale);
        }
    }

    /**
     * Sets the decimal scale of both rate controls in one metadata update under the key sc inside
     * item. Only the display changes; the values stored in the model are not rounded.
     */
    private void setExRatePrecision2Ui(int scale) {
        Map<String, Object> map = new HashMap<String, Object>(16);
        Map<String, Object> itemMap = new HashMap<String, Object>(16);
        map.put("item", itemMap);
        itemMap.put("sc", scale);
        this.getView().updateControlMetadata(INDIRECTEXRATE, map);
        this.getView().updateControlMetadata(EXCVAL, map);
    }

    /**
     *@description 获取已生效汇率的最大小数位数，原币+目标币+汇率表+生效日期定位具体汇率。
     */
    public static Integer getEffectedLongestScale(Long currency1, Long currency2, Timestamp effectedTime, Long exRateTableId) {
        // Finds the largest significant decimal count among stored rates that match source
        // currency, target currency, rate table and exact effective date. It returns 0 when a
        // currency is missing or nothing matches.
        if (currency1 == null || currency2 == null) {
            return 0;
        }
        
        QFilter qFilter = new QFilter("orgcur", "=", currency1)
            .and("cur", "=", currency2)
            .and("exctable.id", "=", exRateTableId) 
            .and("effectdate", "=", effectedTime); 
        String selectedProps = new StringJoiner(",").add(EXCVAL).add(INDIRECTEXRATE).toString();
        // Only the two rate fields are loaded, through the cached loader, because nothing else is
        // needed to measure their scale.
        Map<Object, DynamicObject> loadExRate = BusinessDataServiceHelper.loadFromCache(BD_EXRATE_TREE, selectedProps,
            qFilter.toArray());
        return loadExRate.values().stream().map(exRate -> {
            BigDecimal directRate = (BigDecimal)exRate.get(EXCVAL);
            BigDecimal indirectRate = (BigDecimal)exRate.get(INDIRECTEXRATE);
            // stripTrailingZeros removes padding from the stored scale. For example, 6.5000000000
            // becomes 6.5 with scale 1, and 0.1538 keeps scale 4, so this record contributes 4.
            // Whole numbers ending in zeros such as 100 become 1E+2 with a negative scale, and the
            // max against the other rate or the orElse(0) absorbs that.
            BigDecimal directRateDecimal = directRate.stripTrailingZeros();
            BigDecimal indirectRateDecimal = indirectRate.stripTrailingZeros();
            
            return Math.max(directRateDecimal.scale(), indirectRateDecimal.scale());
        }).max(Integer::compareTo).orElse(0);
    }

    @Override
    public void afterCopyData(EventObject eventobject) {
        // Empties both rates on the copy, so a duplicated record must get new rates before the
        // Save zero check will let it through.
        super.afterCopyData(eventobject);
        getModel().setValue(EXCVAL, null);
        getModel().setValue(INDIRECTEXRATE, null);
    }

    /**
     * Every field change first re-runs lockSrcTarCur without clearing, so the enablement and the
     * locked values of the rate fields follow the current currency, table and effective-date
     * values before the specific field is handled.
     */
    public void propertyChanged(PropertyChangedArgs propertychangedargs) {
        this.lockSrcTarCur(false);
        this.exratePropertyChanged(propertychangedargs);
    }

    /**
     * 
     * @Description 获取精度
     * @param key 字段标识
     * @return int
     */
    private int getScale(String key) {
        // Resolves the scale for a derived rate: the currency pair's configured precision comes
        // first, then the scale of the target field's DecimalProp, then 10. It assumes both
        // currencies are set, because their keys are cast without a null check.
        int scale = DEFAULT_SCALE;
        
        DynamicObject sourceCur = (DynamicObject)this.getModel().getValue(ORGCUR);
        DynamicObject targetCur = (DynamicObject)this.getModel().getValue(CUR);
        Long currency1 = (Long) sourceCur.getPkValue();
        Long currency2 = (Long) targetCur.getPkValue();
        
        BigDecimal exRatePrecision = ExchangeRateService.getExRatePrecision(currency1, currency2);
        if (exRatePrecision == null) {// 未配置汇率精度，取字段精度，默认用10的精度。
            
            DecimalProp decimalProp = (DecimalProp)(getModel().getProperty(key));
            if (decimalProp != null) {
                scale = decimalProp.getScale();
            } else {
                scale = DEFAULT_SCALE;
            }
        } else {
            scale = exRatePrecision.intValue();// 配置了精度
        }
        return scale;
    }

    /**
     * Handles each watched field. A rate entered first derives the other rate; a currency change
     * re-evaluates the lock and precision; the rate table toggles the expiry field; and each date
     * narrows the opposite date picker.
     */
    private void exratePropertyChanged(PropertyChangedArgs propertychangedargs) {
        BigDecimal excval = null;
        BigDecimal indirectexrate = null;
        String property = propertychangedargs.getProperty().getName();
        switch (property) {
            case EXCVAL:
                if (isFirst) {// 第一次录入
                    // isFirst is cleared before the other rate is set, so when setting that rate
                    // raises its own change event, the not-first branch simply returns instead of
                    // deriving back from it.
                    isFirst = false;
                    excval = (BigDecimal)propertychangedargs.getChangeSet()[0].getNewValue();
                    
                    // A null or zero entry sets the other rate to plain zero instead of dividing,
                    // which avoids a division by zero.
                    if (excval != null && BigDecimal.ZERO.setScale(DEFAULT_SCALE).compareTo(excval) != 0) {
                        
                        // The indirect rate is the reciprocal, rounded half-up to the indirect
                        // field's scale. For example, a direct rate of 7.2 with scale 4 gives
                        // 1/7.2 = 0.13888…, stored as 0.1389.
                        indirectexrate = BigDecimal.ONE.divide(excval, getScale(INDIRECTEXRATE), BigDecimal.ROUND_HALF_UP);
                    } else {
                        indirectexrate = BigDecimal.ZERO;
                    }
                    getModel().setValue(INDIRECTEXRATE, indirectexrate);
                    // Entering a rate enables both save buttons again after beforeBindData
                    // disabled them for missing or zero rates.
                    this.getView().setEnable(Boolean.TRUE, new String[] {BTNSAVE1, BTNSAVE});
                } else {
                    return;// 不是第一次
                }
                break;
            case INDIRECTEXRATE:
                if (isFirst) {// 第一次录入
                    isFirst = false;
                    indirectexrate = (BigDecimal)propertychangedargs.getChangeSet()[0].getNewValue();
                    if (indirectexrate != null
                        && BigDecimal.ZERO.setScale(DEFAULT_SCALE).compareTo(indirectexrate) != 0) {
                            
                            // This mirrors the direct case, with the scale taken from the direct
                            // field. For example, an indirect rate of 0.125 with scale 4 gives a
                            // direct rate of 8.0000.
                            excval = BigDecimal.ONE.divide(indirectexrate, getScale(EXCVAL), BigDecimal.ROUND_HALF_UP);
                    } else {
                        excval = BigDecimal.ZERO;
                    }
                    getModel().setValue(EXCVAL, excval);
                    this.getView().setEnable(Boolean.TRUE, new String[] {BTNSAVE1, BTNSAVE});
                } else {
                    return;// 不是第一次
                }
                break;
            case ORGCUR:
                DynamicObject cur = (DynamicObject)this.getModel().getValue(CUR);
                DynamicObject oldOrgCur = (DynamicObject)propertychangedargs.getChangeSet()[0].getOldValue();
                // If the old source currency equalled the target currency, the rates were locked
                // at 1. The lock is then re-run with clearing, so that a pair that no longer
                // matches returns to 0/0 instead of keeping 1/1.
                if (oldOrgCur != null && cur != null && oldOrgCur.getPkValue().equals(cur.getPkValue())) {
                    this.lockSrcTarCur(true);
                } else {
                    this.lockSrcTarCur(false);
                }
                // Any change of currency can change the pair's configured precision, so the
                // control scales are applied again.
                this.setExRatePrecision();
                break;
            case CUR:
                DynamicObject orgCur = (DynamicObject)this.getModel().getValue(ORGCUR);
                DynamicObject oldCur = (DynamicObject)propertychangedargs.getChangeSet()[0].getOldValue();
                // This is the symmetric check for a change of target currency, comparing the old
                // target with the current source currency.
                if (oldCur != null && orgCur != null && oldCur.getPkValue().equals(orgCur.getPkValue())) {
                    this.lockSrcTarCur(true);
                } else {
                    this.lockSrcTarCur(false);
                }
                this.setExRatePrecision();
                break;
            case EXCTABLE:
                // Clearing the rate table leaves the expiry field's visibility as it was.
                DynamicObject newValue = (DynamicObject)propertychangedargs.getChangeSet()[0].getNewValue();
                if (newValue == null){
                    break;
                }
                // Here the table is assumed to exist in bd_exratetable, because the loaded object
                // is used without a null check.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATETABLE,new QFilter(ID, "=", newValue.getPkValue()).toArray());
                boolean isContains = dynamicObject.containsProperty(EXPIRYDATE);
                if (isContains){
                    boolean isOpen = dynamicObject.getBoolean(EXPIRYDATE);
                    DateEdit expiryDateEdit = this.getView().getControl(EXPIRYDATE);
                    if (!isOpen){
                        this.getView().setVisible(Boolean.FALSE,new String[]{EXPIRYDATE});
                        // When the table does not use expiry dates, any expiry value already
                        // entered is also cleared and the field is no longer required, so a hidden
                        // mandatory field cannot block saving.
                        this.getModel().setValue(EXPIRYDATE,null);
                        expiryDateEdit.setMustInput(false);
                    }else {
                        this.getView().setVisible(Boolean.TRUE,new String[]{EXPIRYDATE});
                        expiryDateEdit.setMustInput(true);
                    }
                }else {
                    this.getView().setVisible(Boolean.FALSE,new String[]{EXPIRYDATE});
                }
                break;
            case EXPIRYDATE:
                Date expiryDate = (Date)propertychangedargs.getChangeSet()[0].getNewValue();
                DateEdit effectDateEdit = this.getView().getControl(EFFECTDATE);
                if (expiryDate != null){
                    // Clearing the expiry date resets the effective-date picker's upper bound to a
                    // fixed far-future date rather than leaving the old limit in place.
                    effectDateEdit.setMaxDate(expiryDate);
                }else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        effectDateEdit.setMaxDate(sdf.parse("2999-12-31"));
                    } catch (ParseException e) {
                        logger.error("日期格式转换错误");
                    }
                }
                break;
            case EFFECTDATE:
                Date effectDate = (Date)propertychangedargs.getChangeSet()[0].getNewValue();
                DateEdit expiryDateEdit = this.getView().getControl(EXPIRYDATE);
                if (effectDate != null){
                    // Clearing the effective date likewise resets the expiry picker's lower bound
                    // to a fixed early date.
                    expiryDateEdit.setMinDate(effectDate);
                }else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        expiryDateEdit.setMinDate(sdf.parse("1900-01-01"));
                    } catch (ParseException e) {
                        logger.error("日期格式转换错误");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理特殊情况，如果源货币和目标货币相等，则汇率锁定为1
     * 
     * @param isCleanExRate 是否需要清空汇率，true表示直接清空汇率
     */
    private void lockSrcTarCur(boolean isCleanExRate) {
        // Keeps the rate fields consistent with the record's keys. A matching source and target
        // currency disables both rates and fixes them at 1, or at 0 until the table and effective
        // date are present. A complete, different pair enables them. Any incomplete state disables
        // them and zeroes them.
        Object exctable = getModel().getValue(EXCTABLE);
        Object effectdate = getModel().getValue(EFFECTDATE);
        Object orgcur = getModel().getValue(ORGCUR);
        Object cur = getModel().getValue(CUR);
        // 源货币/目标货币不为空 且 源货币=目标货币
        if (orgcur != null && cur != null && orgcur.equals(cur)) {
            // 汇率表和生效日期不为空
            if (exctable != null && effectdate != null) {
                // Fixing both rates at 1 also takes the values away from user input, because both
                // controls are disabled at the same step.
                getView().setEnable(Boolean.FALSE, new String[] {EXCVAL, INDIRECTEXRATE});
                this.getModel().setValue(EXCVAL, BigDecimal.ONE);
                this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ONE);
            } else {
                getView().setEnable(Boolean.FALSE, new String[] {EXCVAL, INDIRECTEXRATE});
                this.getModel().setValue(EXCVAL, BigDecimal.ZERO);
                this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ZERO);
            }
        } else if (orgcur != null && cur != null && exctable != null && effectdate != null) {
            // 源货币/目标货币不为空,并且不相等
            getView().setEnable(Boolean.TRUE, new String[] {EXCVAL, INDIRECTEXRATE});
            // Clearing only happens when asked, which is the case for currency-change events that
            // move away from a locked 1/1 pair. Ordinary field edits keep what the user typed.
            if (isCleanExRate) {
                this.getModel().setValue(EXCVAL, BigDecimal.ZERO);
                this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ZERO);
            }
        } else {
            // 其他场景
            getView().setEnable(Boolean.FALSE, new String[] {EXCVAL, INDIRECTEXRATE});
            // Incomplete keys always zero both rates. Because propertyChanged calls this first, a
            // rate typed before the table or date is filled will be replaced by 0.
            this.getModel().setValue(EXCVAL, BigDecimal.ZERO);
            this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ZERO);
        }
    }
    
    /**
     * 
     * @Description 判断两个时间段是否有交集
     * @param startDate1
     * @param endDate1
     * @param startDate2
     * @param endDate2
     * @return boolean
     */
    private boolean dateIsOverlap(Date startDate1, Date endDate1, Date startDate2, Date endDate2) {
        // Treats the ranges as closed intervals and counts a missing bound as a conflict. For
        // example, days 1–10 against days 11–20 gives false because end1 < start2, while days 1–10
        // against days 10–20 gives true because the ranges share day 10.
        if ((startDate1 == null) || (endDate1 == null) || (startDate2 == null) || (endDate2 == null)) {
            return true;
        }
        if (endDate1.getTime() < startDate2.getTime()) {
            // 前结束 < 后开始
            return false;
        }
        if (startDate1.getTime() > endDate2.getTime()) {
            // 前开始 > 后结束
            return false;
        }
        return true;
    }
    
    /**
     * 
     * @Description 导入数据后校验汇率数据
     *
     * @return void
     * @see kd.bos.entity.datamodel.IDataModelListener#afterImportData(kd.bos.entity.datamodel.events.ImportDataEventArgs)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Checks each imported row, in this order, for: at least one rate, the rate table, both
        // currencies, the same-currency rate of 1, rate precision, the dates and expiry rules, and
        // finally an overlap with existing records. It derives the opposite rate along the way.
        // Each failure cancels the row with a message.
        super.afterImportData(e);
        
        // Reference fields arrive as a JSONObject or Map carrying id, number or name. Rates may be
        // strings or numbers, and dates may be strings or Date objects.
        Map<String,Object> dataMap = e.getSourceData();
        JSONObject excTable = safeConvertToJsonObject(dataMap.get("exctable"));
        JSONObject sourceCur = safeConvertToJsonObject(dataMap.get("orgcur"));
        JSONObject targetCur = safeConvertToJsonObject(dataMap.get("cur"));
        
        String exrateStr = safeConvertObjectToString(dataMap.get("excval"));
        String indirectExrateStr = safeConvertObjectToString(dataMap.get("indirectexrate"));
        Object id = dataMap.get("id");
        BigDecimal rate = BigDecimal.ONE;

        // A row counts as an update only when its id exists in bd_exrate_tree. On an update, any
        // missing field falls back to the value already in the model instead of cancelling the
        // row.
        boolean insert = true; // 非更新
        if (id != null) {
            insert = !QueryServiceHelper.exists(BD_EXRATE_TREE, id);
        }
        
        if (StringUtils.isEmpty(exrateStr) && StringUtils.isEmpty(indirectExrateStr)) {
            if (insert) { // 非更新
                String message = ResManager.loadKDString("请输入直接汇率或者间接汇率。", "ExRateImportPlugin_0", "bos-i18nbd-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            } else { // 更新
                // On an update with no rate given, the model's current direct rate becomes the
                // value used by the same-currency check and the precision check.
                rate = (BigDecimal) getModel().getValue(EXCVAL);
            }
        }
        
        DynamicObject excTableDy;
        // A lookup that finds no match, or more than one match, makes the method return without
        // cancelling or adding a message, and the checks below are skipped for that row.
        Map<Object, DynamicObject>  excTableDyMap = loadDynamicObject(excTable,BD_EXRATETABLE);
        if (excTable == null){
            if (insert) { // 非更新
                String message = ResManager.loadKDString("请输入汇率表。", "ExRateImportPlugin_18", "bos-i18nbd-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            } else {
                excTableDy = (DynamicObject)getModel().getValue("exctable");
            }   
        } else {
            if (excTableDyMap == null || excTableDyMap.size() != 1) {
                return;
            }
            excTableDy = excTableDyMap.values().stream().findFirst().get();
        }

        DynamicObject sourceCurDy;
        Map<Object, DynamicObject>  sourceCurDyMap = loadDynamicObject(sourceCur,BD_CURRENCY);
        if (sourceCur == null) {
            if (insert) { // 非更新
                String message = ResManager.loadKDString("请输入原币。", "ExRateImportPlugin_19", "bos-i18nbd-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            } else {
                sourceCurDy = (DynamicObject)getModel().getValue("orgcur");
            }
        } else { 
            if (sourceCurDyMap == null || sourceCurDyMap.size() != 1) {
                return;
            }
            sourceCurDy = sourceCurDyMap.values().stream().findFirst().get();
        }

        DynamicObject targetCurDy;
        Map<Object, DynamicObject>  targetCurDyMap = loadDynamicObject(targetCur,BD_CURRENCY);
        if (targetCur == null){
            if (insert) { // 非更新
                String message = ResManager.loadKDString("请输入目标币。", "ExRateImportPlugin_20", "bos-i18nbd-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            } else {
                targetCurDy = (DynamicObject)getModel().getValue("cur");
            }   
        } else {
            if (targetCurDyMap == null || targetCurDyMap.size() != 1) {
                return;
            }
            targetCurDy = targetCurDyMap.values().stream().findFirst().get();
        }

        // Currencies are compared by number, while precision and the overlap filter use ids.
        String sourceCurNumber = sourceCurDy.getString("number");
        Long sourceCurId = sourceCurDy.getLong("id");
        String targetCurNumber = targetCurDy.getString("number");
        Long targetCurId = targetCurDy.getLong("id");
        BigDecimal exRatePrecision = ExchangeRateService.getExRatePrecision(sourceCurId, targetCurId);

        int scale; // 采用差异化小数位数
        // Rates are derived at the pair's configured precision, or at 10 places if none is
        // configured. For example, with precision 4 an imported direct rate of 8 gives an indirect
        // rate of 0.1250.
        if (exRatePrecision != null) {
            scale = exRatePrecision.intValue();
        } else {
            scale = DEFAULT_SCALE;
        }

        // When both rates are given, both derivations run, so each imported rate overwrites the
        // other derived field. The indirect string is parsed last, and it becomes the rate checked
        // below.
        if (!StringUtils.isEmpty(exrateStr)) {
            rate = new BigDecimal(exrateStr);
            BigDecimal indirect = BigDecimal.ONE.divide(rate, scale, BigDecimal.ROUND_HALF_UP);
            getModel().setValue(INDIRECTEXRATE, indirect);
        }

        if (!StringUtils.isEmpty(indirectExrateStr)) {
            rate = new BigDecimal(indirectExrateStr);
            BigDecimal exRate = BigDecimal.ONE.divide(rate, scale, BigDecimal.ROUND_HALF_UP);
            getModel().setValue(EXCVAL, exRate);
        }

        // With the same source and target currency, the checked rate must compare equal to 1.
        // compareTo ignores scale, so "1.000" is accepted.
        if (sourceCurNumber.equals(targetCurNumber)) { // 原币与目标币相同，提示不等于1

            if (rate.compareTo(BigDecimal.ONE) != 0) {
                String message =
                    ResManager.loadKDString("原币与目标币相同，汇率值应为1，请检查。", "ExRateImportPlugin_5", "bos-i18nbd-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
        }

        // 控制录入精度
        if (exRatePrecision != null) {
            // The scale checked is the one written in the imported text, so "1.50" has scale 2 and
            // is rejected under precision 1 even though its value fits.
            if (rate.scale() > exRatePrecision.intValue()) {
                String message = String.format(
                    ResManager.loadKDString("汇率精度为%s，请修改。", "ExRateImportPlugin_4", "bos-i18nbd-formplugin"),
                    exRatePrecision.intValue());

                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
        }
        
        // 获取有效时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Dates are normalised to yyyy-MM-dd text, whether the cell holds text or a Date, and are
        // then parsed back with the same formatter.
        String effectDateStr = safeConvertObjectToString(dataMap.get("effectdate"),sdf);
        String expiryDateStr = safeConvertObjectToString(dataMap.get("expirydate"),sdf);
        
        Date effectDate = null;
        Date expiryDate;
        if (StringUtils.isEmpty(effectDateStr)){
            if (insert) { // 非更新
                String message = ResManager.loadKDString("请输入生效日期。", "ExRateImportPlugin_21", "bos-i18nbd-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            } else {
                effectDate = (Date)getModel().getValue(EFFECTDATE);
            }
        }else {
            try {
                effectDate = sdf.parse(effectDateStr);
            } catch (ParseException exception) {
                String message = ResManager.loadKDString("生效日期格式错误，请检查。", "ExRateImportPlugin_11", "bos-i18nbd-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
        }

        // Whether the row needs an expiry date follows the resolved rate table's expirydate flag.
        boolean expiry = excTableDy.getBoolean(EXPIRYDATE);

        String excTableNumber = excTableDy.getString("number");

        // This filter finds conflicting records for the same pair and table. An update excludes
        // its own id, so re-importing an existing row does not conflict with itself.
        QFilter qFilter = new QFilter(ORGCUR, "=", sourceCurId);
        qFilter.and(CUR, "=", targetCurId);
        qFilter.and("exctable", "=", excTableDy.getPkValue());
        if (!insert) {
            qFilter.and("id", "!=", id);
        }

        if (expiry) { // 需要要有效期
            if (StringUtils.isEmpty(expiryDateStr)) { // 未输入有效日期
                if (insert) { // 非更新
                    String message =
                        ResManager.loadKDString("%s汇率表已启用失效日期，请填写失效日期。", "ExRateImportPlugin_12", "bos-i18nbd-formplugin",
                            excTableNumber);
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, message);
                    return;
                } else {
                    expiryDate = (Date)getModel().getValue(EXPIRYDATE);
                }
            } else {
                try {
                    expiryDate = sdf.parse(expiryDateStr);
                } catch (ParseException exception) {
                    String message =
                        ResManager.loadKDString("失效日期格式错误。", "ExRateImportPlugin_14", "bos-i18nbd-formplugin");
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, message);
                    return;
                }
            }
            // DateUtils.ceiling with Calendar.DATE moves the expiry to the start of the next day,
            // and stepping back one second makes the expiry the last second before that boundary.
            // The comparison with the effective date and the overlap filter both use this adjusted
            // value.
            expiryDate = DateUtils.addSeconds(DateUtils.ceiling(expiryDate, Calendar.DATE), -1);
            if (effectDate.getTime() > expiryDate.getTime()) { // 生效日期大于失效日期
                String message = ResManager.loadKDString("生效日期大于失效日期，请检查数据。", "ExRateImportPlugin_13",
                    "bos-i18nbd-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }

            // Without a null bound, two closed ranges overlap exactly when the stored start is at
            // or before the new end and the stored end is at or after the new start.
            QFilter overlapFilter = new QFilter(EFFECTDATE, "<=", expiryDate);
            overlapFilter.and(new QFilter(EXPIRYDATE, ">=", effectDate));

            qFilter.and(overlapFilter);
        } else {

            // 未启用失效日期，却填写了失效日期，则提示。
            if (StringUtils.isNotEmpty(expiryDateStr)) {
                String message =
                    ResManager.loadKDString("%s汇率表未启用失效日期，不能填写失效日期。", "ExRateImportPlugin_16", "bos-i18nbd-formplugin",
                        excTableNumber);
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
            // Without expiry dates, a conflict means another record with the identical effective
            // date.
            qFilter.and(EFFECTDATE, "=", effectDate);
        }

        // 判断在这个日期内的源币和币种的汇率是否已维护。
        boolean exists = QueryServiceHelper.exists(BD_EXRATE_TREE, qFilter.toArray());
        // A matching record cancels the row, with a message that shows the currency numbers rather
        // than their names.
        if (exists) {
            String message = String.format(
                ResManager.loadKDString("“%1$s”/“%2$s”在生效期内的汇率已存在，请修改。", "ExRateImportPlugin_15",
                    "bos-i18nbd-formplugin"),
                sourceCurNumber, targetCurNumber);
            e.setCancel(true);
            e.addCancelMessage(0, 0, message);
        }
    }

    /**
     * 
     * @Description 导入时按id、编码或名称加载基础资料
     * @param jsonObject
     * @param entityName
     * @return Map<Object, DynamicObject>
     */
    private Map<Object, DynamicObject> loadDynamicObject(JSONObject jsonObject,String entityName) {
        // Returns null when no JSON or no identifying key is given. An id gives at most one cached
        // record; otherwise lookup falls back to number, then name. Only the first key present is
        // used.
        Map<Object, DynamicObject>  dynamicObjectMap = null;
        if (jsonObject != null) {
            // The id is cast straight to Long, so an id of another numeric type in the JSON makes
            // this line throw.
            Long id = (Long)jsonObject.get("id");
            String number = (String)jsonObject.get("number");
            String name = (String)jsonObject.get("name");

            if (id != null) {// 如果有id
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
                if (dynamicObject != null) {
                    dynamicObjectMap = new HashMap<>();
                    dynamicObjectMap.put(dynamicObject.getPkValue(), dynamicObject);
                }
            } else if (number != null) {
                // Lookups by number or name also require enable equal to '1'. Codes shared by
                // several records give a map larger than one, which afterImportData treats as no
                // match.
                QFilter qFilter = new QFilter("number", "=", number).and("enable", "=", '1');
                dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName, qFilter.toArray());
            } else if (name != null) {
                QFilter qFilter = new QFilter("name", "=", name).and("enable", "=", '1');
                dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName, qFilter.toArray());
            }
        }
        return dynamicObjectMap;
    }

    /**
     * 安全地将Object转换为JSONObject
     * @param obj 输入对象
     * @return JSONObject 如果obj为null则返回null
     * @throws IllegalArgumentException 当输入既不是JSONObject也不是Map时抛出
     */
    private JSONObject safeConvertToJsonObject(Object obj) {
        // Accepts a JSONObject as is and wraps any other Map in a JSONObject; any other type
        // throws IllegalArgumentException, which aborts the import row.
        if (obj == null) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        if (obj instanceof Map) {
            return new JSONObject((Map) obj);
        }
        // 如果是其他类型，抛出异常
        throw new IllegalArgumentException("Object must be either JSONObject or Map, but was: " + obj.getClass());
    }

    /**
     * 安全地将Object转换为String
     * @param param 输入参数
     * @return String 格式化后的字符串，null返回null
     * @throws IllegalArgumentException 当输入为不支持的类型时抛出
     */
    private String safeConvertObjectToString(Object param) {
        // 处理null情况
        if (param == null) {
            return null;
        }
        // 处理字符串类型
        if (param instanceof String) {
            return (String) param;
        }
        // 处理Decimal类型
        if (param instanceof BigDecimal) {
            // Numeric cells are rendered as plain text without trailing zeros. For example, 7.2000
            // becomes "7.2", so the precision check later sees scale 1.
            return ((BigDecimal) param).stripTrailingZeros().toPlainString();
        }
        // 处理Number类型（Double/Integer/Long等）
        if (param instanceof Number) {
            // Other Number types go through their toString, so a Double cell such as 0.5 becomes
            // "0.5". A value whose toString uses exponent notation still parses, because the
            // BigDecimal constructor accepts it.
            return new BigDecimal(param.toString()).stripTrailingZeros().toPlainString();
        }
        // 不支持的类型抛出异常
        throw new IllegalArgumentException(
                "Unsupported parameter type: " + param.getClass().getName() +
                        ". Only String and Decimal(BigDecimal) types are supported."
        );
    }

    /**
     * This overload is for date cells: text passes through unchanged, and a Date is formatted with
     * the caller's formatter so that it can be parsed back with that same formatter.
     */
    private String safeConvertObjectToString(Object param, SimpleDateFormat sdf){
        if (param == null) {
            return null;
        }
        if (param instanceof String) {
            return (String) param;
        }
        if (param instanceof Date) {
           return  sdf.format((Date)param);
        }
        // 不支持的类型抛出异常
        throw new IllegalArgumentException(
                "Unsupported parameter type: " + param.getClass().getName() +
                        ". Only String and Date types are supported."
        );
    }
}
