/*
 * Stand-in for the platform: the design metadata of an entity, built from forms.json; a form's id
 * is its number. Check boxes give CheckBoxField, every other field a plain Field.
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        EntityMetadata metadata = new EntityMetadata();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(id).getProperties()) {
            if ("id".equals(property.getName()) || property instanceof EntryProp) {
                continue;
            }
            Field<?> field = property instanceof BooleanProp ? new CheckBoxField() : new Field<>();
            field.setKey(property.getName());
            metadata.getItems().add(field);
        }
        return metadata;
    }
}
