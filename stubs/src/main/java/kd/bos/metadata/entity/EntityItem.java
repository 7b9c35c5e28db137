/*
 * Stand-in for the platform: an item of an entity's design metadata, by key.
 */
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
