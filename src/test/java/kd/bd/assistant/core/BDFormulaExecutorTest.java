/*
 * Job 24: BDFormulaExecutor with BDExpressionContext, an Excel-style formula over an entity's
 * trimmed field values.
 */
package kd.bd.assistant.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;
import kd.bd.assistant.plugin.basedata.formula.BDExpressionContext;
import kd.bd.assistant.plugin.basedata.formula.BDFormulaExecutor;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.excel.Expr;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Every test reloads the seed first, so currency 1 is CNY with sortcode 000 and currency 2 fails
 * the same formula.
 */
class BDFormulaExecutorTest {

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    /**
     * The keys list the fields whose values the formula may read; execute gives a plain boolean
     * rather than the formula's own value.
     */
    private static boolean run(DynamicObject entity, String formula, String... keys) {
        BDExpressionContext context = new BDExpressionContext(List.of(keys), new Expr(formula));
        context.setDataEntity(entity);
        return new BDFormulaExecutor(context).execute();
    }

    private static DynamicObject currency(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_currency");
    }

    @Test
    void trueWhenTheFormulaHoldsForTheRecord() {
        assertTrue(run(currency(1), "AND(number=\"CNY\", sortcode=\"000\")", "number", "sortcode"));
    }

    @Test
    void falseUnlessTheResultIsBooleanTrue() {
        // Only a boolean true counts: a false result, a number from LEN, a bare text value and an
        // error such as 1/0 all give false rather than throwing.
        assertFalse(run(currency(2), "AND(number=\"CNY\", sortcode=\"000\")", "number", "sortcode"));
        assertFalse(run(currency(1), "LEN(number)", "number"));
        assertFalse(run(currency(1), "number", "number"));
        assertFalse(run(currency(1), "1/0", "number"));
    }

    @Test
    void valuesAreTrimmedTextAndAnEmptyFieldIsEmptyText() {
        // A new currency has no sortcode, which the formula sees as empty text of length 0, while
        // the padded number reads as CNY after trimming.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        entity.set("number", "  CNY ");
        assertTrue(run(entity, "AND(number=\"CNY\", LEN(sortcode)=0)", "number", "sortcode"));
        DynamicObject rate = BusinessDataServiceHelper.loadSingle(101L, "bd_exrate_tree");
        // Rate 101's excval reaches the formula as the text 7.1, so it equals the string literal
        // and not the number 7.1.
        assertTrue(run(rate, "AND(excval=\"7.1\", NOT(excval=7.1))", "excval"));
    }
}
