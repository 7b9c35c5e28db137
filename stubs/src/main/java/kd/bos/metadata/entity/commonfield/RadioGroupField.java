/*
 * Stand-in for the platform: a designed field of kind RadioGroupField.
 */
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<Object> {
}
