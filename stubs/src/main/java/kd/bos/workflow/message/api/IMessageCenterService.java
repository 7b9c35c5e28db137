/*
 * Stand-in for the platform: the message center.
 */
package kd.bos.workflow.message.api;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageCenterService {

    Long sendMessage(MessageInfo message);
}
