/*
 * Stand-in for the platform: the platform's services by interface. The message center prints
 * each message as a [message center] line.
 */
package kd.bos.service;

import host.Out;
import kd.bos.workflow.message.api.IMessageCenterService;

public class ServiceFactory {

    public static Object getService(Class<?> service) {
        if (service == IMessageCenterService.class) {
            return (IMessageCenterService) message -> {
                Out.effect("message center", "to " + message.getUserIds() + " [" + message.getTitle() + "] "
                        + message.getContent() + (message.getNotifyType() == null ? "" : " via " + message.getNotifyType())
                        + (message.getContentUrl() == null ? "" : " " + message.getContentUrl()));
                return 1L;
            };
        }
        throw new IllegalArgumentException("no service " + service.getName());
    }
}
