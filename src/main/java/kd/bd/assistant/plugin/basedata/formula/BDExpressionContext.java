/*
 * Holds what one formula evaluation needs: the parsed expression, the field keys whose values feed
 * it, and the data entity to read them from. The constructor does not set the entity, so
 * setDataEntity must be called before BDFormulaExecutor.execute reads it. One context can serve
 * many rows by swapping the entity between runs.
 */
package kd.bd.assistant.plugin.basedata.formula;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.excel.Expr;

/**
 * 规则引擎表达式上下文对象.
 *
 */
public class BDExpressionContext {

    private DynamicObject dataEntity;

    private List<String> fieldKeyList;

    private Expr expression;

    public BDExpressionContext(List<String> fieldKeyList, Expr expression) {
        this.fieldKeyList = fieldKeyList;
        this.expression = expression;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public List<String> getFieldKeyList() {
        return fieldKeyList;
    }

    public void setFieldKeyList(List<String> fieldKeyList) {
        this.fieldKeyList = fieldKeyList;
    }

    public Expr getExpression() {
        return expression;
    }

    public void setExpression(Expr expression) {
        this.expression = expression;
    }
}
