/*
 * Stand-in for the platform: a designed field of kind PictureField.
 */
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {
}
