/*
 * Stand-in for the platform: the registered resource application from the host settings
 * ("resourceApp"), or null when none is registered.
 */
package kd.bos.open.res.util;

import java.util.Map;

import host.Host;
import kd.bos.open.res.model.ThirdAppApplyDto;

public class ResourceClientUtil {

    public static ThirdAppApplyDto findResourceClientInfo() {
        Object app = Host.setting("resourceApp");
        return app instanceof Map ? Host.JSON.convertValue(app, ThirdAppApplyDto.class) : null;
    }
}
