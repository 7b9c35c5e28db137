/*
 * Stand-in for the platform: a designed field of kind RadioField.
 */
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
}
