/*
 * Stand-in for the platform: entity types by form id, built from forms.json. The cached types
 * are shared; getDataEntityTypeNoCache builds a fresh one the caller may change.
 */
package kd.bos.entity;

import host.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.type(entityNumber);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entityNumber) {
        return Meta.build(entityNumber);
    }
}
