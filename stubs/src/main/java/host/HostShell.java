/*
 * Host stand-in: the shell that does the platform's part. It loads a seed file, then reads
 * commands from standard input, one a line (# starts a comment), creates the plug-ins forms.json
 * names, fires their events in the platform's order and prints every effect as one tagged line
 * (see shared/HOST.md for the commands).
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public final class HostShell {

    private HostShell() {
    }

    public static void main(String[] args) throws IOException {
        start(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String command = line.replaceAll("(^|\\s)#.*$", "").trim();
            if (!command.isEmpty()) {
                System.out.println("> " + command);
                run(command);
            }
        }
    }

    /** Loads the seed and puts the home page, the parent of the forms the user opens, in front. */
    public static void start(String seedPath) throws IOException {
        Host.load(seedPath);
        FormShowParameter home = new FormShowParameter();
        home.setFormId("home");
        FormView.setCurrent(new FormView("home", home, null));
    }

    /** Runs one command; a failure prints an [error] line. */
    public static void run(String command) {
        try {
            List<String> words = words(command);
            execute(words.get(0), words.subList(1, words.size()));
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            Out.effect("error", e + (cause == e ? "" : " caused by " + cause));
        }
    }

    private static List<String> words(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    private static Map<String, String> options(List<String> words) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String word : words) {
            int split = word.indexOf('=');
            if (split > 0) {
                options.put(word.substring(0, split), word.substring(split + 1));
            }
        }
        return options;
    }

    private static Object param(String text) {
        return "true".equals(text) || "false".equals(text) ? (Object) Boolean.valueOf(text) : text;
    }

    private static FormView view() {
        return FormView.current();
    }

    private static ListView list() {
        if (!(view() instanceof ListView)) {
            throw new IllegalStateException("the current form is not a list");
        }
        return (ListView) view();
    }

    private static void execute(String name, List<String> args) throws Exception {
        switch (name) {
            case "open":
                open(args.get(0), options(args.subList(1, args.size())));
                break;
            case "list":
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId(args.get(0));
                options(args.subList(1, args.size())).forEach((k, v) -> parameter.setCustomParam(k, param(v)));
                ListView.open(parameter, view());
                break;
            case "set":
                set(args.get(0), args.get(1), args.size() > 2 ? Integer.parseInt(args.get(2)) : -1);
                break;
            case "click":
                click(view().getControl(args.get(0)));
                break;
            case "item":
                item(args.get(0));
                break;
            case "op":
                view().operate(args.get(0), null);
                break;
            case "addrow":
                view().getDataModel().createNewEntryRow(args.get(0));
                AfterDoOperationEventArgs added = new AfterDoOperationEventArgs(
                        FormOperate.create("newentry", null), new OperationResult());
                view().getPlugins().forEach(p -> p.afterDoOperation(added));
                break;
            case "select":
                select(String.join(",", args));
                break;
            case "new":
                list().newBill();
                break;
            case "f7":
                f7(args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : 0);
                break;
            case "confirm":
                FormView confirming = view();
                MessageBoxClosedEvent answer = new MessageBoxClosedEvent(confirming,
                        confirming.getConfirm().getCallBackId(), MessageBoxResult.valueOf(args.get(0)));
                confirming.getConfirm().getPlugin().confirmCallBack(answer);
                break;
            case "close":
                view().close();
                break;
            case "tree":
                tree(args.get(0), args.subList(1, args.size()));
                break;
            case "import":
                importFile(args.get(0), args.get(1), options(args.subList(2, args.size())));
                break;
            case "export":
                export(args.get(0), new File(args.get(1)));
                break;
            case "task":
                task(args);
                break;
            case "dump":
                for (DynamicObject record : Store.all(args.get(0))) {
                    Out.effect("list", args.get(0) + " " + record.getPkValue() + " " + Text.showRow(record));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
    }

    private static void open(String formId, Map<String, String> options) {
        if (!Meta.has(formId)) {
            throw new IllegalArgumentException("no form " + formId);
        }
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        String pk = options.remove("pk");
        String copy = options.remove("copy");
        String status = options.remove("status");
        parameter.setStatus(status != null ? OperationStatus.valueOf(status)
                : pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        if (pk != null) {
            parameter.setPkId(Long.valueOf(pk));
        }
        if (copy != null) {
            parameter.setCustomParam("iscopy", Boolean.TRUE);
        }
        options.forEach((k, v) -> parameter.setCustomParam(k, param(v)));
        FormView form = new FormView(formId, parameter, view());
        form.setCopyFrom(copy == null ? null : Long.valueOf(copy));
        form.start();
    }

    private static void set(String field, String text, int row) {
        DataModel model = view().getDataModel();
        DynamicProperty property = model.propertyOf(field);
        Object value;
        if ("null".equals(text)) {
            value = null;
        } else if (property instanceof MulBasedataProp) {
            value = Arrays.stream(text.split(",")).map(Long::valueOf).toArray();
        } else if (property instanceof BasedataProp) {
            value = Long.valueOf(text);
        } else if (property instanceof DecimalProp) {
            value = new BigDecimal(text);
        } else if (property instanceof IntegerProp) {
            value = Integer.valueOf(text);
        } else if (property instanceof DateProp) {
            value = Values.toTimestamp(text);
        } else if (property instanceof BooleanProp) {
            value = Boolean.valueOf(text);
        } else {
            value = text;
        }
        model.setValue(field, value, row);
    }

    private static void click(Control control) {
        BeforeClickEvent before = new BeforeClickEvent(control);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        listeners.forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            Out.effect("cancel", "click " + control.getKey());
            return;
        }
        listeners.forEach(l -> l.click(new EventObject(control)));
    }

    private static void item(String key) {
        FormView view = view();
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, key);
        List<AbstractFormPlugin> plugins = new ArrayList<>(view.getPlugins());
        plugins.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            Out.effect("cancel", "item " + key);
            return;
        }
        plugins.forEach(p -> p.itemClick(new ItemClickEvent(view, key)));
    }

    private static void select(String rows) {
        List<String> keys = Arrays.asList(rows.split("[,\\s]+"));
        if (view() instanceof ListView) {
            list().select(new ArrayList<>(keys));
            return;
        }
        DataModel model = view().getDataModel();
        int[] indexes = keys.stream().mapToInt(Integer::parseInt).toArray();
        model.setSelectRows(model.getCurrentEntry(), indexes);
        Out.effect("value", model.getCurrentEntry() + " selected " + Arrays.toString(indexes));
    }

    private static void f7(String field, int row) {
        FormView view = view();
        BasedataEdit edit = view.getControl(field);
        IDataEntityProperty property = view.getModel().getProperty(field);
        String entity = property instanceof MulBasedataProp
                ? ((BasedataProp) ((MulBasedataProp) property).getDynamicCollectionItemPropertyType()
                .getProperty("fbasedataid")).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId();
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, lookup);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            Out.effect("cancel", "f7 " + field);
            return;
        }
        List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().getQFilters());
        filters.addAll(event.getCustomQFilters());
        List<String> shown = new ArrayList<>();
        for (DynamicObject record : Query.records(entity, filters.toArray(new QFilter[0]), "id asc", 0)) {
            shown.add(Text.show(record));
        }
        Out.effect("list", "f7 " + field + " " + entity + " filters " + filters + ": " + shown);
    }

    private static void tree(String action, List<String> args) {
        ListView list = list();
        TreeView tree = list.getTreeView();
        String root = list.treeRoot() == null ? "" : list.treeRoot();
        switch (action) {
            case "expand":
                tree.expand(args.size() > 1 ? args.get(1) : "", args.get(0));
                break;
            case "click":
                String id = args.get(0);
                tree.treeNodeClick(args.size() > 1 ? args.get(1) : (id.equals(root) ? "" : root), id);
                if (list.getTreeListView() == null) {
                    list.refresh();
                }
                break;
            case "search":
                list.getTreeListView().search(new SearchEnterEvent(tree, String.join(" ", args)));
                break;
            default:
                throw new IllegalArgumentException("unknown tree action " + action);
        }
    }

    private static BatchImportPlugin importPlugin(String formId) {
        String name = Meta.form(formId).path("importPlugin").asText(null);
        BatchImportPlugin plugin = name == null ? new BatchImportPlugin() : Plugins.create(name);
        plugin.setBillFormId(formId);
        return plugin;
    }

    private static void importFile(String formId, String path, Map<String, String> options) throws IOException {
        BatchImportPlugin plugin = importPlugin(formId);
        plugin.getContext().getOption().putAll(options);
        Out.effect("import", "override fields " + plugin.getOverrideFieldsConfig());
        MainEntityType type = Meta.type(formId);
        List<ImportBillData> rows = new ArrayList<>();
        List<Object> data = JSON.parseArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < data.size(); i++) {
            JSONObject row = (JSONObject) data.get(i);
            for (String key : new ArrayList<>(row.keySet())) {
                if (type.getProperty(key) instanceof MuliLangTextProp) {
                    Object cell = row.get(key);
                    HashMap<String, String> text = new HashMap<>();
                    if (cell instanceof Map) {
                        ((Map<?, ?>) cell).forEach((k, v) -> text.put(k.toString(), v == null ? null : v.toString()));
                    } else if (cell != null) {
                        text.put(kd.bos.lang.Lang.get().name(), cell.toString());
                    }
                    row.put(key, text);
                }
            }
            rows.add(new ImportBillData(row, i + 1));
        }
        ApiResult result = plugin.importData(rows, new ImportLogger());
        Out.effect("import", formId + ": " + data.size() + " rows, " + result.getMessage());
    }

    private static void export(String formId, File file) throws IOException {
        MainEntityType type = importPlugin(formId).getExportMainEntityType(formId, null);
        List<IDataEntityProperty> columns = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!"id".equals(property.getName()) && !(property instanceof EntryProp)) {
                columns.add(property);
                int features = ((FieldProp) property).getFeatures();
                shown.add(property.getDisplayName() + (features == 0 ? "" : " (features " + features + ")"));
            }
        }
        ListView list = view() instanceof ListView && ((ListView) view()).getFormId().equals(formId)
                ? (ListView) view() : ListView.headless(formId);
        List<DynamicObject> records = Query.records(formId, null, "id asc", 0);
        try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet(formId);
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                header.createCell(c).setCellValue(columns.get(c).getDisplayName().toString());
            }
            for (int r = 0; r < records.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    Object value = records.get(r).get(columns.get(c).getName());
                    row.createCell(c).setCellValue(value == null ? "" : Text.show(value));
                }
            }
            book.write(out);
        }
        Out.effect("list", "export " + formId + ": " + records.size() + " rows, columns " + shown);
        ExportFileEvent event = new ExportFileEvent(list, file);
        for (AbstractFormPlugin plugin : list.getPlugins()) {
            ((AbstractListPlugin) plugin).afterExportFile(event);
        }
        try (Workbook book = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = book.getSheetAt(0);
            List<String> hidden = new ArrayList<>();
            for (Cell cell : sheet.getRow(0)) {
                if (sheet.isColumnHidden(cell.getColumnIndex())) {
                    hidden.add(cell.getStringCellValue());
                }
            }
            Out.effect("list", "exported " + file + ", hidden columns " + hidden);
        }
    }

    @SuppressWarnings("unchecked")
    private static void task(List<String> args) throws Exception {
        String className;
        Map<String, Object> parameters = new HashMap<>();
        if ("job".equals(args.get(0))) {
            List<DynamicObject> jobs = Query.records("sch_job", new QFilter[]{new QFilter("number", "=", args.get(1))}, null, 1);
            if (jobs.isEmpty()) {
                throw new IllegalArgumentException("no job " + args.get(1));
            }
            className = jobs.get(0).getString("taskclassname");
            parameters.putAll(Host.JSON.readValue(jobs.get(0).getString("params"), Map.class));
        } else {
            className = args.get(0);
            options(args.subList(1, args.size())).forEach((k, v) ->
                    parameters.put(k, v.contains(",") ? new ArrayList<>(Arrays.asList(v.split(","))) : v));
        }
        Out.effect("job", "run " + className + " " + parameters);
        AbstractTask task = Plugins.create(className);
        task.execute(RequestContext.get(), parameters);
    }
}
