/*
 * Host stand-in: the platform's own work of an operation on records. save (and saveandnew) runs
 * the entity's operation plug-ins for the key (forms.json "operations"): beginOperationTransaction,
 * the store, endOperationTransaction. delete removes the records; enable and disable set the
 * enable field to "1" or "0" and store them.
 */
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] records) {
        OperationResult result = new OperationResult();
        result.setBillCount(records.length);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : Meta.list(Meta.form(entityNumber).path("operations"), operationKey)) {
            plugins.add(Plugins.create(name));
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, records));
        }
        for (DynamicObject record : records) {
            switch (operationKey) {
                case "delete":
                    Store.delete(entityNumber, record.getPkValue());
                    break;
                case "enable":
                case "disable":
                    record.set("enable", "enable".equals(operationKey) ? "1" : "0");
                    Store.save(record);
                    break;
                default:
                    Store.save(record);
                    break;
            }
            result.getSuccessPkIds().add(record.getPkValue());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, records));
        }
        result.setMessage(String.format("%s: %d", operationKey, records.length));
        return result;
    }
}
