/*
 * Host stand-in: a reference as the store keeps it, the referenced entity and key; reading it
 * gives a copy of the stored record, or null when there is none.
 */
package host;

import kd.bos.dataentity.entity.DynamicObject;

public record Ref(String entity, Object id) {

    public DynamicObject resolve() {
        return Store.find(entity, id);
    }
}
