/*
 * Stand-in for the platform: a designed field of kind AttachmentField.
 */
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {
}
