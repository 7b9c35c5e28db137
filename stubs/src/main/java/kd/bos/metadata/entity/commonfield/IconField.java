/*
 * Stand-in for the platform: a designed field of kind IconField.
 */
package kd.bos.metadata.entity.commonfield;

public class IconField extends Field<Object> {
}
