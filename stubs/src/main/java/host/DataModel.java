/*
 * Host stand-in: the data model of a form: its data entity, the entries' focus rows and the
 * grids' selections. A change of value prints a [value] line and raises propertyChanged on the
 * form's plug-ins (not while silent, as during an import, nor while the data entity initializes);
 * an unchanged value raises nothing.
 */
package host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class DataModel implements IDataModel {

    private final MainEntityType type;
    private final FormView view;
    private DynamicObject dataEntity;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final Map<String, int[]> selections = new HashMap<>();
    private String currentEntry;
    private boolean silent;

    public DataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        focusRows.clear();
        selections.clear();
    }

    /** A new data entity with the defaults of the form's metadata. */
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
        Host.fill(dataEntity, Meta.defaults(type.getName()));
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored here, so the same entity, entries included, comes back either
        // way. The platform's model uses the flag to decide whether entry rows are loaded.
        return dataEntity;
    }

    /** The entry holding a field, or null for a field of the header. */
    public String entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return property.getName();
            }
        }
        throw new IllegalArgumentException("field " + name + " is not in form " + type.getName());
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return type.getProperty(name);
        }
        return ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(name);
    }

    private DynamicObject owner(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return dataEntity;
        }
        currentEntry = entry;
        int index = row >= 0 ? row : focusRows.getOrDefault(entry, 0);
        DynamicObjectCollection rows = getEntryEntity(entry);
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject owner = owner(name, row);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject owner = owner(name, row);
        if (owner == null) {
            return;
        }
        String entry = entryOf(name);
        int index = entry == null ? 0 : (row >= 0 ? row : focusRows.getOrDefault(entry, 0));
        Object old = owner.get(name);
        owner.set(name, value);
        Object now = owner.get(name);
        if (!changed(old, now)) {
            return;
        }
        Out.effect("value", name + (entry == null ? "" : "[" + index + "]") + " = " + Text.show(now));
        if (!silent && view != null && dataEntity.isInitialized()) {
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(name),
                    new ChangeData[]{new ChangeData(index, owner, old, now)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static boolean changed(Object old, Object now) {
        if (old instanceof BigDecimal && now instanceof BigDecimal) {
            return ((BigDecimal) old).compareTo((BigDecimal) now) != 0;
        }
        if (old instanceof DynamicObjectCollection && now instanceof DynamicObjectCollection) {
            return !Text.show(old).equals(Text.show(now));
        }
        return !Objects.equals(old, now);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] added = new RowDataEntity[count];
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (count > 0) {
            focusRows.put(entryKey, indexes[count - 1]);
        }
        currentEntry = entryKey;
        if (!silent && view != null) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(type.getProperty(entryKey), added);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterAddRow(args);
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focusRows.remove(entryKey);
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        move(entryKey, rows, -1);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        move(entryKey, rows, 1);
    }

    /** Moves each selected row one step, the selection with it; a row at the edge stays. */
    private void move(String entryKey, int[] rows, int step) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] moved = rows.clone();
        Arrays.sort(moved);
        if (step > 0) {
            for (int i = 0; i < moved.length / 2; i++) {
                int t = moved[i];
                moved[i] = moved[moved.length - 1 - i];
                moved[moved.length - 1 - i] = t;
            }
        }
        for (int i = 0; i < moved.length; i++) {
            int target = moved[i] + step;
            if (target >= 0 && target < entry.size() && Arrays.stream(moved).noneMatch(r -> r == target)) {
                DynamicObject row = entry.remove(moved[i]);
                entry.add(target, row);
                moved[i] = target;
            }
        }
        selections.put(entryKey, moved);
        Out.effect("value", entryKey + " = " + Text.show(entry));
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType referenceType, Object[] ids) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject record = Store.find(referenceType.getName(), id);
            if (record != null) {
                found.put(id, record);
            }
        }
        return found;
    }

    public String getCurrentEntry() {
        if (currentEntry == null) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                    return property.getName();
                }
            }
        }
        return currentEntry;
    }

    public int[] getSelectRows(String entryKey) {
        return selections.getOrDefault(entryKey, new int[0]);
    }

    public void setSelectRows(String entryKey, int[] rows) {
        selections.put(entryKey, rows);
        if (rows.length > 0) {
            focusRows.put(entryKey, rows[0]);
        }
        currentEntry = entryKey;
    }

    /** The property of a field, for the host to parse a typed value. */
    public DynamicProperty propertyOf(String name) {
        return (DynamicProperty) getProperty(name);
    }
}
