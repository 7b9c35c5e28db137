/*
 * Stand-in for the platform: an Excel-style formula, by its text.
 */
package kd.bos.formula.excel;

public class Expr {

    private final String formula;

    public Expr(String formula) {
        this.formula = formula;
    }

    @Override
    public String toString() {
        return formula;
    }
}
