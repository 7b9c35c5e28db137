/*
 * Stand-in for the platform: a designed field of kind CheckBoxField.
 */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Object> {
}
