/*
 * Stand-in for the platform: a designed field of kind UserAvatarField.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class UserAvatarField extends Field<Object> {
}
