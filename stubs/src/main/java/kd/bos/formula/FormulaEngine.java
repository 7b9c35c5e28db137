/*
 * Stand-in for the platform: evaluates an Excel-style formula with Apache POI. Each variable is
 * put in a cell under a defined name, so the formula reads it by name; the result is a Boolean, a
 * Double or a String, or null for an Excel error.
 */
package kd.bos.formula;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.formula.excel.Expr;

public class FormulaEngine {

    public static Object execExcelFormula(Expr expr, Map<String, Object> values, Object context) {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet("v");
            int index = 0;
            for (Map.Entry<String, Object> value : values.entrySet()) {
                Cell cell = sheet.createRow(index).createCell(0);
                Object v = value.getValue();
                if (v instanceof Number) {
                    cell.setCellValue(((Number) v).doubleValue());
                } else if (v instanceof Boolean) {
                    cell.setCellValue((Boolean) v);
                } else {
                    cell.setCellValue(v == null ? "" : v.toString());
                }
                Name name = book.createName();
                name.setNameName(value.getKey());
                name.setRefersToFormula("v!$A$" + (index + 1));
                index++;
            }
            Row row = sheet.createRow(index);
            Cell formula = row.createCell(0);
            formula.setCellFormula(expr.toString());
            CellValue result = book.getCreationHelper().createFormulaEvaluator().evaluate(formula);
            switch (result.getCellType()) {
                case BOOLEAN:
                    return result.getBooleanValue();
                case NUMERIC:
                    return result.getNumberValue();
                case STRING:
                    return result.getStringValue();
                default:
                    return null;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
