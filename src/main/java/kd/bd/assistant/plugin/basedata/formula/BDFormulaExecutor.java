/*
 * Evaluates a context's expression as an Excel-style formula against values read from its data
 * entity, and reports true only when the formula yields Boolean true. buildFieldValueMap turns
 * each listed field into a trimmed string keyed by field key, and execute hands that map to
 * FormulaEngine.
 */
package kd.bd.assistant.plugin.basedata.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;

/**
 * 表达式执行器.
 *
 */
public class BDFormulaExecutor {

    private BDExpressionContext context;

    public BDFormulaExecutor(BDExpressionContext context) {
        this.context = context;
    }

    public Boolean execute() {
        Map<String, Object> fieldValueMap = buildFieldValueMap(context);
        Object result = FormulaEngine.execExcelFormula(context.getExpression(), fieldValueMap, null);
        // Any non-Boolean result, null included, is treated as false rather than raising an error.
        if (!(result instanceof Boolean)) {
            return false;
        }
        return (Boolean) result;
    }

    private Map<String, Object> buildFieldValueMap(BDExpressionContext context) {
        Map<String,Object> valueMap = new HashMap<>(16);
        // The context's data entity must be set before execute; a null entity fails on the first
        // field read.
        DynamicObject dataEntity = context.getDataEntity();
        List<String> fieldKeyList = context.getFieldKeyList();
        for(String fieldKey : fieldKeyList) {
            // Every value is passed as a string: null becomes an empty string and surrounding
            // blanks are trimmed, so "  A " and "A" give the same input to the formula.
            String fieldValue = dataEntity.getString(fieldKey);
            if(fieldValue == null) {
                fieldValue = "";
            }
            valueMap.put(fieldKey, fieldValue.trim());
        }
        return valueMap;
    }

    public void setContext(BDExpressionContext context) {
        this.context = context;
    }

}
