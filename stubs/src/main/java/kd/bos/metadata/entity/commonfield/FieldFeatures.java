/*
 * Stand-in for the platform: the features of a designed field; every field here is importable.
 */
package kd.bos.metadata.entity.commonfield;

public class FieldFeatures {

    public boolean isImportable() {
        return true;
    }
}
