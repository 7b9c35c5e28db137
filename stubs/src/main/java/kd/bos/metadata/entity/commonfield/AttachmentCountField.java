/*
 * Stand-in for the platform: a designed field of kind AttachmentCountField.
 */
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field<Object> {
}
