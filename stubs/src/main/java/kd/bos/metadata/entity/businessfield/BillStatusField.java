/*
 * Stand-in for the platform: a designed field of kind BillStatusField.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BillStatusField extends Field<Object> {
}
