/*
 * Calls remote base-data resource endpoints, such as exchange rates, administrative divisions and
 * working plans, as a registered third-party application. Every public method first asks
 * generateResourceInfo for the serialized body, the normalized server address and a freshly signed
 * header set, then posts to a fixed path under that address. The rate and division calls use the
 * retrying post and hand back the raw response text, while the working-plan calls use the single
 * post and pass the text through checkResult, which turns a failed status or a missing data field
 * into a KDException. checkAndFormatResult is a separate parser for callers holding a raw
 * response, returning its data as a list of maps.
 */
package kd.bd.assistant.plugin.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.util.ResourceClientUtil;
import kd.bos.util.StringUtils;

/**
 * 公共资源访问工具类
 */
public class PublicResourceUtil {

    public static String getCnyCurRateList(Map<String, Object> body) throws Exception {
        // The body map is serialized once and that same string is both signed and sent, so the
        // signature matches the bytes posted.
        ResourceInfo resourceInfo = generateResourceInfo(body);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getCnyCurRateList";
        String url = resourceInfo.serverUrl + path;
        return HttpUtils.postJsonWithRetry(url, resourceInfo.header, resourceInfo.bodyJson);
    }

    public static String getAllExRateGrp() throws Exception {
        // With no body the signed value begins directly with the timestamp and an empty string is
        // posted.
        ResourceInfo resourceInfo = generateResourceInfo(null);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getAllExRateGrp";
        String url = resourceInfo.serverUrl + path;
        return HttpUtils.postJsonWithRetry(url, resourceInfo.header, resourceInfo.bodyJson);
    }

    public static String getExRateCurrPairList() throws Exception {
        ResourceInfo resourceInfo = generateResourceInfo(null);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getExRateCurrPairList";
        String url = resourceInfo.serverUrl + path;
        return HttpUtils.postJsonWithRetry(url, resourceInfo.header, resourceInfo.bodyJson);
    }

    public static String getAdminDivisionLevelList() throws Exception {
        ResourceInfo resourceInfo = generateResourceInfo(null);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getAdminDivisionLevelList";
        String url = resourceInfo.serverUrl + path;
        return HttpUtils.postJsonWithRetry(url, resourceInfo.header, resourceInfo.bodyJson);
    }

    public static String getAdminDivisionPresetList() throws Exception {
        ResourceInfo resourceInfo = generateResourceInfo(null);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getAdminDivisionPresetList";
        String url = resourceInfo.serverUrl + path;
        return HttpUtils.postJsonWithRetry(url, resourceInfo.header, resourceInfo.bodyJson);
    }

    public static JsonNode getWorkingPlanList(Map<String, Object> body) throws Exception {
        ResourceInfo resourceInfo = generateResourceInfo(body);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getWorkingPlanList";
        String url = resourceInfo.serverUrl + path;
        // Working-plan calls are not retried and their raw text is validated here rather than
        // returned as is.
        String response = HttpUtils.postJson(url, resourceInfo.header, resourceInfo.bodyJson);
        return checkResult(response);
    }

    public static JsonNode getWorkingPlanListDetail(Map<String, Object> body) throws Exception {
        ResourceInfo resourceInfo = generateResourceInfo(body);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getWorkingPlanListDetail";
        String url = resourceInfo.serverUrl + path;
        String response = HttpUtils.postJson(url, resourceInfo.header, resourceInfo.bodyJson);
        return checkResult(response);
    }

    private static JsonNode checkResult(String response) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        // The whole response is parsed into a tree so status, message and data can be read without
        // a fixed result class.
        JsonNode resultObj = objectMapper.readValue(response, JsonNode.class);
        // findValue searches nested nodes too, so a "data" field anywhere in the response
        // satisfies this check.
        if (resultObj != null && resultObj.findValue("data") != null) {
            // Even when data is present, a false status is raised with the server's message filled
            // into the localized text.
            if (!resultObj.get("status").asBoolean()) {
                String msg = String.format(ResManager.loadKDString("返回数据状态异常: %s", "PublicResourceUtil_003", "bos-i18nbd-formplugin"), resultObj.get("message").asText());
                throw new KDException(new ErrorCode("PublicResourceUtil_003", msg));
            }
            return resultObj;
        } else {
            String msg = ResManager.loadKDString("返回数据异常: 为空。", "PublicResourceUtil_002", "bos-i18nbd-formplugin");
            throw new KDException(new ErrorCode("PublicResourceUtil_002", msg));
        }
    }

    /**
     * 生成资源信息
     */
    private static ResourceInfo generateResourceInfo(Map<String, Object> body) throws Exception {
        String bodyJson = null == body ? "" : JSON.toJSONString(body);

        // Without a registered resource application no request can be signed, so the call fails
        // before any network access with a prompt to apply for a key.
        ThirdAppApplyDto thirdAppApplyDto = ResourceClientUtil.findResourceClientInfo();
        if (thirdAppApplyDto == null) {
            String msg = ResManager.loadKDString(
                "失败。原因：云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                "PublicResourceUtil_001", "bos-i18nbd-formplugin");
            throw new KDException(new ErrorCode("PublicResourceUtil_001", msg));
        }

        // 生成签名参数
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Timestamp and nonce are new on every call and are signed together with the body, so each
        // request carries a unique signature.
        String timestamp = sdf.format(new Date());
        String signatureNonce = UUID.randomUUID().toString();
        String value = bodyJson + timestamp + signatureNonce;
        // The signature is an HMAC-SHA256 of body, timestamp and nonce, keyed with the
        // application's stored key value.
        String signature = ShaSignUtils.HMACSHA256StrByKey(value, thirdAppApplyDto.getPublickey());

        // 生成请求头
        Map<String, String> header = new LinkedHashMap<>(16);
        String appNumber = thirdAppApplyDto.getThirdcode();
        // The application code serves as both the app id and the user name, which is why usertype
        // is set to UserName.
        header.put("appId", appNumber);
        header.put("signature", signature);
        header.put("timestamp", timestamp);
        header.put("signatureNonce", signatureNonce);
        header.put("user", appNumber);
        header.put("usertype", "UserName");
        header.put("Content-Type", "application/json");
        header.put("accountId", thirdAppApplyDto.getTargetaccountid());

        // 获取请求地址
        String serverUrl = thirdAppApplyDto.getTargeturl();
        // Paths are appended without a leading slash, so the address must end in one; "host/api"
        // becomes "host/api/" and then "host/api/kapi/v2/...".
        serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        return new ResourceInfo(bodyJson, serverUrl, header);
    }

    /**
     * 资源信息定义类
     */
    private static class ResourceInfo {
        // 请求体JSON
        private final String bodyJson;
        // 资源地址
        private final String serverUrl;
        // 请求头信息
        private final Map<String, String> header;

        // 构造函数
        private ResourceInfo(String bodyJson, String serverUrl, Map<String, String> header) {
            // Holds one request's prepared pieces so each public method needs a single call to get
            // body, address and header together.
            this.bodyJson = bodyJson;
            this.serverUrl = serverUrl;
            this.header = header;
        }
    }

    public static List<Map<String,Object>> checkAndFormatResult(String response) throws JsonProcessingException {
        if (StringUtils.isEmpty(response)) {
            // An empty or null response is treated as no data rather than an error; the shared
            // empty list is immutable, so callers must not add to it.
            return Collections.EMPTY_LIST;
        } else {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode resultObj = objectMapper.readValue(response, JsonNode.class);
            if (resultObj == null || !resultObj.get("status").asBoolean() || resultObj.findValue("data") == null) {
                // With a true status the only possible failure left is missing data, reported as a
                // generic data error.
                if (resultObj == null || resultObj.get("status").asBoolean()) {
                    String msg = ResManager.loadKDString("数据异常。", "ExrateSyncTask_001", "bos-i18nbd-formplugin");
                    throw new KDException(new ErrorCode("ExrateSyncTask_001", msg));
                } else if ("200".equals(resultObj.get("errorCode").asText())) {
                    throw new KDException(new ErrorCode("200", resultObj.get("message").asText()));
                } else {
                    String msg = String.format(ResManager.loadKDString("数据状态异常，%s", "ExrateSyncTask_002", "bos-i18nbd-formplugin"), resultObj.get("message").asText());
                    throw new KDException(new ErrorCode("ExrateSyncTask_002", msg));
                }
            } else {
                // The data node is re-serialized to text and parsed as a plain list, so each
                // element comes back as a map of field names to values.
                return (List)SerializationUtils.fromJsonString(resultObj.findValue("data").toString(), List.class);
            }
        }
    }
}
