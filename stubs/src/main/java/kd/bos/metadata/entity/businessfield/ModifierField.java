/*
 * Stand-in for the platform: a designed field of kind ModifierField.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class ModifierField extends Field<Object> {
}
