/*
 * Lets the user reorder all currency records in an entry grid and writes the new order back to
 * each currency as its sort code. afterCreateNewData fills one grid row per currency, ordered by
 * the current sort code and then by number. Toolbar clicks move the selected rows one step with
 * the model's own row moves. Moves to the top or bottom go through sort and setTopBottom, which
 * rebuild the whole grid. The OK button saves each row's padded index as that currency's sort code
 * and closes the form, and every close refreshes the parent list view.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.map.HashedMap;

public class CurrencySortPlugin extends AbstractFormPlugin {
    private final static Log logger = LogFactory.getLog(CurrencySortPlugin.class);
    private static final String ENTITY_NAME="bd_currency";
    private static final String CURRENCYENTRY="currencyentry";
    private static final String CURRENCYNUMBER="number";
    private static final String CURRENCYSORTCODE="sortcode";
    private static final String BTN_OK="btnok";
    private static final String TOOLBAR="toolbar";
    private static final String TOOLBAR_TOP="tbl_top";
    private static final String TOOLBAR_UP="tbl_up";
    private static final String TOOLBAR_DOWN="tbl_down";
    private static final String TOOLBAR_BOTTOM="tbl_bottom";
    @Override
    public void initialize(){
        // Registers the OK button and the whole toolbar so that click and itemClick receive their
        // events; without these calls neither handler runs.
        super.addClickListeners(BTN_OK);
        super.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadCurrencyFromDB();
    }
    private void loadCurrencyFromDB(){
        // Reads only id and sortcode, ordered by sortcode and then number, so currencies with
        // equal sort codes fall back to number order in the grid.
        DynamicObjectCollection currencies = QueryServiceHelper.query(ENTITY_NAME, "id,sortcode",null,"sortcode asc,number asc");
        if (currencies!=null && currencies.size()>0){
            BasedataProp  basedataProp = (BasedataProp)getModel().getProperty(CURRENCYNUMBER);
            DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
            // Ids are gathered first so that the base data for every currency is loaded in one
            // batch call instead of one lookup per row.
            Set<Object> bdIds = new HashSet<Object>(16);
            for (int i = 0;i<currencies.size();i++){
                bdIds.add( currencies.get(i).get("id"));
            }
            Map<Object,DynamicObject> maps = getModel().loadReferenceDataBatch(type, bdIds.toArray());
            for (int i = 0;i< currencies.size();i++){
                // A row is created for every queried currency; when its base data is not in the
                // loaded map, the row is left without a value and only the id is logged.
                int newRow = getModel().createNewEntryRow(CURRENCYENTRY);
                DynamicObject currency = maps.get(currencies.get(i).get("id"));
                if (currency!=null){
                    getModel().setValue(CURRENCYNUMBER,currency,newRow);
                }else{
                    logger.info("CurrencySortPlugin :"+currencies.get(i).get("id"));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // An empty grid has nothing to move, so the method returns before the selection is checked
        // or a tip is shown.
        int rowCount = getModel().getEntryRowCount(CURRENCYENTRY);
        if(rowCount<=0){
            return;
        }
        EntryGrid entryGrid = this.getControl(CURRENCYENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows==null || selectRows.length<=0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要移动的币种。", "CurrencySortPlugin_0", "bos-i18nbd-formplugin"));
            return;
        }
        switch (itemKey){
            case TOOLBAR_TOP:
                // Start index 0 tells setTopBottom to place the selected currencies first.
                sort(CURRENCYENTRY,entryGrid.getSelectRows(),0);
                break;
            case TOOLBAR_UP:
                getModel().moveEntryRowsUp(CURRENCYENTRY, entryGrid.getSelectRows());
                break;
            case TOOLBAR_DOWN:
                getModel().moveEntryRowsDown(CURRENCYENTRY, entryGrid.getSelectRows());
                break;
            case TOOLBAR_BOTTOM:
                // For 10 rows with 3 selected this passes 7. setTopBottom only tests for 0, so any
                // other value sends the selection to the end. When every row is selected the value
                // is 0 and the top branch runs, which gives the same order.
                sort(CURRENCYENTRY,entryGrid.getSelectRows(),rowCount-selectRows.length);
                break;
            default:
                break;
        }
    }
    /**
     * Snapshots the currency id of every row and of each selected row before deleteEntryData
     * clears the grid, because the values are read from the rows being deleted. It then recreates
     * the same number of empty rows for setTopBottom to fill. The selected ids follow the order of
     * selectRows, not their positions in the grid.
     */
    private void sort(String entryEntity ,int[] selectRows,int startIndex){
        if(selectRows!=null && selectRows.length>0){
            List<Long> currencyList = new ArrayList<>(getModel().getEntryRowCount(CURRENCYENTRY));
            for (int i =0;i< getModel().getEntryRowCount(CURRENCYENTRY);i++){
               // Keeps only the referenced currency's id; these ids are what setTopBottom writes
               // back into the new rows.
               currencyList.add( ((DynamicObject)getModel().getValue(CURRENCYNUMBER, i)).getLong("id"));
            }
            List<Long> selCurrencyList = new ArrayList<>(selectRows.length);
            for(int i =0 ;i<selectRows.length;i++){
                selCurrencyList.add(((DynamicObject)getModel().getValue(CURRENCYNUMBER, selectRows[i])).getLong("id"));
            }
            getModel().deleteEntryData(CURRENCYENTRY);
            getModel().batchCreateNewEntryRow(CURRENCYENTRY,currencyList.size());
            setTopBottom(startIndex,currencyList,selCurrencyList);
        }
    }
    /**
     * With rows A B C D and A, C selected, the top branch gives A C B D and the other branch gives
     * B D A C. Unselected currencies keep their relative order in both branches.
     */
    private void setTopBottom(int startIndex, List<Long> currencyList, List<Long> selCurrencyList){
        if (startIndex==0){
            for (int i =0 ;i < selCurrencyList.size();i++){
                getModel().setValue(CURRENCYNUMBER,selCurrencyList.get(i),i);
            }
            // The unselected currencies start right after the block of selected rows.
            int index = selCurrencyList.size();
            for (int i = 0;i<currencyList.size();i++){
                if(!selCurrencyList.contains(currencyList.get(i))){
                    getModel().setValue(CURRENCYNUMBER,currencyList.get(i),index);
                    index++;
                }
            }
        }else{
            int index = 0;
            for (int i = 0;i<currencyList.size();i++){
                if(!selCurrencyList.contains(currencyList.get(i))){
                    getModel().setValue(CURRENCYNUMBER,currencyList.get(i),index);
                    index++;
                }
            }
            // Index now equals the number of unselected currencies, so the selected block fills
            // the last rows.
            for (int i =0 ;i < selCurrencyList.size();i++){
                getModel().setValue(CURRENCYNUMBER,selCurrencyList.get(i),i+index);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        // The key is lower-cased before it is matched against the lower-case button constant.
        String itemkey = control.getKey().toLowerCase();
        switch (itemkey) {
            case BTN_OK:
                // Saving happens before close, so the parent refresh in beforeClosed already sees
                // the new sort codes.
                save();
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Maps each row's currency id string to a sort code built from its row index, zero-padded to
     * three digits below 100: row 5 gives "005", row 42 gives "042" and row 150 gives "150". It
     * then loads every currency record, sets its sortcode from the map and saves them all in one
     * call. A record whose id is not in the grid gets null from the map.
     */
    private void save(){
        Map map=new HashedMap();
        int rowCount = getModel().getEntryRowCount(CURRENCYENTRY);
        for (int i = 0;i<rowCount;i++){
            String sortCode = null;
            if (i<100){
                sortCode ="0"+ String.valueOf(i);
                if(i<10){
                    sortCode="0"+sortCode;
                }
            }else{
                sortCode = String.valueOf(i);
            }
            map.put(((DynamicObject)getModel().getValue(CURRENCYNUMBER,i)).getString("id"),sortCode);
        }
        // The empty filter array puts no restriction on the query, so all bd_currency records are
        // loaded.
        DynamicObject[] currencies = BusinessDataServiceHelper.load(ENTITY_NAME,"id,sortcode", new QFilter[0]);
        if(currencies==null ||currencies.length==0){
            return;
        }
        for (DynamicObject currency:currencies){
            String id = currency.getString("id");
            String sortCode = (String) map.get(id);
            currency.set(CURRENCYSORTCODE,sortCode);
        }
        SaveServiceHelper.save(currencies);

    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Casts the parent view to ListView, refreshes it, and sends the form action so the
        // refresh reaches the parent. This runs on every close, not only after OK.
        ListView parentView = (ListView)getView().getParentView();
        parentView.refresh();
        getView().sendFormAction(getView().getParentView());
    }
}
