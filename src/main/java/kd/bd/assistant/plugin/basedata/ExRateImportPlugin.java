/*
 * Customizes batch import of exchange-rate records. It limits which fields are offered in the
 * override-fields choice and changes the expiry date field's features on the export type when the
 * configuration flag is off. It also validates each row's rates before the base save. save walks
 * every ImportBillData and converts referenced ids to Long. It removes rows that give both rates,
 * a non-numeric rate or a zero rate, logging each failure against the row's start index, and turns
 * the enable text into '1' or '0'. The remaining rows, including those with neither rate, go to
 * super.save.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.DateProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExRateImportPlugin extends BatchImportPlugin {
   private static final Log logger = LogFactory.getLog(ExRateImportPlugin.class);
   private static final String INDIRECT_EXRATE = "indirectexrate";
   private static final String EXCVAL = "excval";
   private static final String EXCTABLE = "exctable";
   private static final String ORGCUR = "orgcur";
   private static final String CUR = "cur";
   private static final String BD_EXRATE_TREE = "bd_exrate_tree";
   private static final String EFFECTDATE = "effectdate";
   public static final String EXPIRYDATE = "expirydate";
   public static final String BD_EXRATETABLE = "bd_exratetable";
   public static final String BD_EXRATE_CONFIG = "bd_exrate_config";


   /**
    * Loads an uncached entity type. When exactly one bd_exrate_config record exists and its
    * expirydate flag is false, it sets the features of the expirydate field to 193. With no config
    * record or several, the type is returned unchanged.
    */
   public MainEntityType getExportMainEntityType(String billFormId, DynamicObject templateData) {
      MainEntityType type = EntityMetadataCache.getDataEntityTypeNoCache(billFormId);

      // 判断到期日字段是否需要导出
      DynamicObjectCollection exRateConfig = QueryServiceHelper.query(BD_EXRATE_CONFIG, "id,expirydate"
              , new QFilter[] {});
      if(exRateConfig != null && exRateConfig.size() == 1){
         boolean expiryDateEnabled = exRateConfig.get(0).getBoolean(EXPIRYDATE);
         if(!expiryDateEnabled){
            type.getAllFields().values().stream().forEach(v->{
                    if(v.getName().equals(EXPIRYDATE)){
                       ((DateProp)v).setFeatures(193);
                    }
                    }
            );
         }
      }
      return type;
   }

   @Override
   public List<ComboItem> getOverrideFieldsConfig() {
      String billFormId = this.getBillFormId();
      EntityMetadata entityMetadata = (EntityMetadata)(MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(billFormId, MetaCategory.Entity), MetaCategory.Entity));
      List<EntityItem<?>> entityItems = entityMetadata.getItems();
      List<EntityItem<?>> newItems = entityItems.stream().filter((item) -> {
         boolean valid = item instanceof Field;
         if (valid) {
            Field f = (Field)item;
            valid = StringUtils.isNotBlank(f.getFieldName()) && f.getFeatures().isImportable() && !(f instanceof BillStatusField) && !(f instanceof CheckBoxField) && !(f instanceof RadioField) && !(f instanceof RadioGroupField) && !(f instanceof ModifierField) && !(f instanceof PictureField) && !(f instanceof UserAvatarField) && !(f instanceof IconField) && !(f instanceof AttachmentCountField) && !(f instanceof AttachmentField) && !(f instanceof PrintCountField);
         }
         return valid;
      }).collect(Collectors.toList());
      MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
      List<ComboItem> items = new ArrayList();
      Iterator propertyIterator = entityType.getProperties().iterator();
      while (propertyIterator.hasNext()) {
         IDataEntityProperty p = (IDataEntityProperty) propertyIterator.next();
         if (this.isPropertyImport(newItems, p)) {
            ComboItem comboItem = new ComboItem(p.getDisplayName(), p.getName());
            comboItem.setItemVisible(true);
            comboItem.setDisable(true);
            items.add(comboItem);
         }
      }
      List<ComboItem> comboItemList = super.getOverrideFieldsConfig();
      // Puts the base list's first item in front; get(0) requires the base list to be non-empty.
      items.add(0, comboItemList.get(0));
      return items;
   }

   /**
    * Returns true when the property name equals a kept item's key, or, for a date range field, its
    * start or end date key. This lets the two properties behind a date range be offered even
    * though neither name equals the field's own key. It returns false once every item has been
    * checked without a match.
    */
   private boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
      Iterator itemIterator = newItems.iterator();
      while (true) {
         EntityItem item;
         do {
            if (!itemIterator.hasNext()) {
               return false;
            }
            item = (EntityItem) itemIterator.next();
            if (item instanceof DateRangeField) {
               DateRangeField field = (DateRangeField) item;
               if (field.getStartDateFieldKey().equals(prop.getName()) || field.getEndDateFieldKey().equals(prop.getName())) {
                  return true;
               }
            }
         } while (!prop.getName().equals(item.getKey()));
         return true;
      }
   }

   @Override
   protected ApiResult save(List<ImportBillData> billdatas, ImportLogger importLogger) {
      Iterator<ImportBillData> iterator = billdatas.iterator();
      while (iterator.hasNext()) {
         ImportBillData billData = iterator.next();
         JSONObject jsonObject = billData.getData();
         int startIndex = billData.getStartIndex();
         String exrate = jsonObject.getString(EXCVAL);
         JSONObject excTable = jsonObject.getJSONObject(EXCTABLE);
         JSONObject sourceCur = jsonObject.getJSONObject(ORGCUR);
         JSONObject targetCur = jsonObject.getJSONObject(CUR);
         // Rewrites the ids in the reference objects as Long, so a string "123" becomes 123L. This
         // happens for every row before any rate check.
         if(excTable != null && excTable.get("id") != null){
            excTable.put("id", Long.valueOf(excTable.get("id").toString()));
         }
         if(sourceCur != null && sourceCur.get("id") != null){
            sourceCur.put("id", Long.valueOf(sourceCur.get("id").toString()));
         }
         if(targetCur != null && targetCur.get("id") != null){
            targetCur.put("id", Long.valueOf(targetCur.get("id").toString()));
         }
         String indirectExrate = jsonObject.getString(INDIRECT_EXRATE);
         // A row with neither rate skips validation and the enable conversion but stays in the
         // list, so super.save still receives it.
         if (StringUtils.isEmpty(exrate) && StringUtils.isEmpty(indirectExrate)) {
            continue;
         }
         if (!StringUtils.isEmpty(exrate) && !StringUtils.isEmpty(indirectExrate)) {
            // Giving both a direct and an indirect rate fails the row. It is removed through the
            // iterator, which is what allows removal while looping over billdatas.
            importLogger.fail().log(startIndex, ResManager.loadKDString("不能同时输入直接汇率和间接汇率。", "ExRateImportPlugin_1", "bos-i18nbd-formplugin"));
            iterator.remove();
         } else {
            boolean matches;
            if (!StringUtils.isEmpty(exrate)) {
               // The pattern accepts an optional minus sign, digits and an optional fractional
               // part. "1.5" and "-2" pass; ".5", "1." and "1e3" fail. Negative values pass both
               // this check and the zero check.
               matches = Pattern.matches("^(-?\\d+)(\\.\\d+)?$", exrate);
               if (!matches) {
                  importLogger.fail().log(startIndex, ResManager.loadKDString("直接汇率值应为数字，请检查。", "ExRateImportPlugin_2", "bos-i18nbd-formplugin"));
                  iterator.remove();
                  continue;
               }

               BigDecimal excval = jsonObject.getBigDecimal(EXCVAL);
               // compareTo is used rather than equals, so "0.00" counts as zero even though its
               // scale differs from BigDecimal.ZERO.
               boolean flag = excval == null || BigDecimal.ZERO.compareTo(excval) == 0;
               if (flag) {
                  importLogger.fail().log(startIndex, ResManager.loadKDString("直接汇率值不应为0，请检查。", "ExRateImportPlugin_3", "bos-i18nbd-formplugin"));
                  iterator.remove();
                  continue;
               }
            }

            if (!StringUtils.isEmpty(indirectExrate)) {
               matches = Pattern.matches("^(-?\\d+)(\\.\\d+)?$", indirectExrate);
               if (!matches) {
                  importLogger.fail().log(startIndex, ResManager.loadKDString("间接汇率值应为数字，请检查。", "ExRateImportPlugin_6", "bos-i18nbd-formplugin"));
                  iterator.remove();
                  continue;
               }

               BigDecimal indirectEx = jsonObject.getBigDecimal(INDIRECT_EXRATE);
               boolean flag = indirectEx == null || BigDecimal.ZERO.compareTo(indirectEx) == 0;
               if (flag) {
                  importLogger.fail().log(startIndex, ResManager.loadKDString("间接汇率值不应为0，请检查。", "ExRateImportPlugin_7", "bos-i18nbd-formplugin"));
                  iterator.remove();
                  continue;
               }
            }

            // Only rows that pass every check reach this point and have their enable text replaced
            // with a char flag.
            jsonObject.put("enable", this.enable(jsonObject.getString("enable")));
         }
      }
      // The reduced list and the same import logger are passed to the base save.
      return super.save(billdatas, importLogger);
   }

   /**
    * A blank value or "1" gives '1'. Any other text gives '1' only when it equals the localized
    * string loaded under key ExRateImportPlugin_8, and '0' otherwise; for example "0" gives '0'.
    */
   private char enable(String enable) {
      if (!StringUtils.isEmpty(enable) && !"1".equals(enable)) {
         return ResManager.loadKDString("可用", "ExRateImportPlugin_8", "bos-i18nbd-formplugin").equals(enable) ? '1' : '0';
      } else {
         return '1';
      }
   }
}
