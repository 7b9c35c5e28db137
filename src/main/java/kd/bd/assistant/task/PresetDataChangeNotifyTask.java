/*
 * Scheduled job that notifies the user with id 1 when the newest version record of preset
 * country/region or administrative-division data has both its isupdate and is_send_to_admin flags
 * false. execute builds, for each of the two entities, a list-page link bound to the current
 * tenant and account, then calls handleDataChangeNotify once per source. That method sends a
 * message-center notice with a localized title, content and tag and then marks the record as sent,
 * so later runs stay silent for it. Any throwable is logged and swallowed, so the job always ends
 * normally for the scheduler.
 */
package kd.bd.assistant.task;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class PresetDataChangeNotifyTask extends AbstractTask {

    private static Log log = LogFactory.getLog(PresetDataChangeNotifyTask.class);

    private static final String BD_COUNTRY = "bd_country";

    private static final String BD_ADMINDIVISION = "bd_admindivision";

    private static final String IS_SEND_TO_ADMIN = "is_send_to_admin";

    private static final String IS_UPDATE = "isupdate";

    private static final String SOURCE = "source";

    /**
     * Version entity read and updated by handleDataChangeNotify, filtered by its source field,
     * which holds the entity number.
     */
    private static final String BD_PREDATA_VERSION = "bd_predata_version";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // The tenant and account ids are passed to getAccountCookieUrl so the link opens the
            // list in the account this job runs for.
            String tenantId = requestContext.getTenantId();
            String accountId = requestContext.getAccountId();
            // 获取客户端上下文地址
            String clientUrl = UrlService.getDomainContextUrl();
            // 客户前端地址
            String countryUrl = UrlService.getAccountCookieUrl(clientUrl
                + "/index.html?formId=bd_country&list_formId=bos_country_list&type=list", tenantId, accountId);
            String adminDivisionUrl = UrlService.getAccountCookieUrl(clientUrl
                + "/index.html?formId=bd_admindivision&list_formId=bd_admindivisionlist&type=list", tenantId, accountId);

            // Country is handled before administrative division; both calls share one try, so an
            // exception in the first skips the second.
            handleDataChangeNotify(BD_COUNTRY, countryUrl);
            handleDataChangeNotify(BD_ADMINDIVISION, adminDivisionUrl);
        } catch (Throwable e) {
            log.error("preset data change notify task failed:" + e);
        }
    }

    private static void handleDataChangeNotify(String source, String url) {
        QFilter sourceFilter = new QFilter(SOURCE, "=", source);
        // Loads at most one row, sorted by createtime descending, so only the newest version
        // record is checked and flagged and older rows are never touched.
        DynamicObject[] versions =
            BusinessDataServiceHelper.load(BD_PREDATA_VERSION, "id,isupdate,is_send_to_admin",
                new QFilter[] {sourceFilter}, "createtime desc", 1);
        if (versions != null && versions.length > 0) {
            Boolean isUpdate = versions[0].getBoolean(IS_UPDATE);
            Boolean isSendToAdmin = versions[0].getBoolean(IS_SEND_TO_ADMIN);
            // Either flag set means there is nothing to announce; after the flag is saved below,
            // repeated runs stop here.
            if (isUpdate || isSendToAdmin) {
                return;
            }
            MessageInfo info = new MessageInfo();
            info.setTitle(getTitle(source));
            info.setContent(getContent(source));
            // The recipient is fixed to user id 1 rather than taken from the job map.
            info.setUserIds(Collections.singletonList(1L));
            info.setType("message");
            info.setMessageTag(getTag(source));
            info.setEntityNumber(source);
            info.setContentUrl(url);

            IMessageCenterService messageCenterService =
                (IMessageCenterService)ServiceFactory.getService(IMessageCenterService.class);
            messageCenterService.sendMessage(info);
            // The flag is saved only after the message was sent, so if sending throws the record
            // stays unflagged and the next run tries again.
            for (DynamicObject version : versions) {
                version.set(IS_SEND_TO_ADMIN, "1");
            }
            BusinessDataServiceHelper.save(versions[0].getDataEntityType(), versions);
        }
    }

    /**
     * An unknown source gives an empty title; getContent and getTag behave the same way with an
     * empty string and an empty LocaleString.
     */
    private static String getTitle(String source) {
        String title = "";
        switch (source) {
            case BD_COUNTRY:
                title = ResManager.loadKDString("国家/地区预置数据有更新，请查看。", "PresetDataChangeNotifyTask_0",
                    "bos-i18nbd-formplugin", new Object[0]);
                break;
            case BD_ADMINDIVISION:
                title = ResManager.loadKDString("行政区划预置数据有更新，请查看。", "PresetDataChangeNotifyTask_1",
                    "bos-i18nbd-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return title;
    }

    private static String getContent(String source) {
        String content = "";
        switch (source) {
            case BD_COUNTRY:
                content = ResManager.loadKDString("国家/地区预置数据有更新，请查看。", "PresetDataChangeNotifyTask_2",
                    "bos-i18nbd-formplugin", new Object[0]);
                break;
            case BD_ADMINDIVISION:
                content = ResManager.loadKDString("行政区划预置数据有更新，请查看。", "PresetDataChangeNotifyTask_3",
                    "bos-i18nbd-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return content;
    }

    private static ILocaleString getTag(String source) {
        LocaleString tag = new LocaleString();
        switch (source) {
            case BD_COUNTRY:
                tag.setLocaleValue(ResManager.loadKDString("国家地区", "PresetDataChangeNotifyTask_4",
                    "bos-i18nbd-formplugin", new Object[0]));
                break;
            case BD_ADMINDIVISION:
                tag.setLocaleValue(ResManager.loadKDString("行政区划", "PresetDataChangeNotifyTask_5",
                    "bos-i18nbd-formplugin", new Object[0]));
                break;
            default:
                break;
        }
        return tag;
    }
}
