/*
 * Serves generated documentation for the no-code REST API: match accepts request paths that end in
 * /api_doc or /api_doc/..., and execute reads the query-string type and builds the one
 * documentation section it names. Sections cover request format, authentication, form information,
 * the query, add, update and delete calls, workflow information and triggering, and several
 * appendix tables. Each section is an ApiInfoNewDO holding display Items and PreviewInfo samples,
 * flattened with toMap into the result rows. Form sections load source-to-alias pairs and the
 * form's list-column configuration, which drive the field descriptions in getFieldDesc and the
 * sample records in getFormFieldDemoData. The static column tables built at class load are shared
 * by every request and fix the layout of the parameter, form-content, operator and error-code
 * tables.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.id.ID;
import kd.bos.login.utils.JWTUtils;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.annotations.PropInfoParser;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.util.JsonUtil;
import kd.bos.nocode.restapi.constant.ApiDocFieldTypeEnum;
import kd.bos.nocode.restapi.constant.ApiDocTypeEnum;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.restapi.service.sys.common.pojo.ApiCodeDesc;
import kd.bos.nocode.restapi.service.sys.common.pojo.ApiInfoNewDO;
import kd.bos.nocode.restapi.service.sys.common.pojo.EntryConfig;
import kd.bos.nocode.restapi.service.sys.common.pojo.FormInfoValue;
import kd.bos.nocode.restapi.service.sys.common.pojo.Item;
import kd.bos.nocode.restapi.service.sys.common.pojo.PreviewInfo;
import kd.bos.nocode.restapi.service.sys.common.pojo.RequestParamValue;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.OpenApiAuthUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance fields, so everything execute needs comes from the request parameter, the
 * request context, platform services and the static tables initialised below.
 */
public class ApiDocServiceQueryImpl implements QueryRestApiService {

    /**
     * Matched with find, so it only needs to hit the tail of the path: "/v2/app1/api_doc" and
     * "/v2/app1/api_doc/x" both match, while "/v2/app1/api_docs" does not, because "/api_doc" must
     * be followed by a slash or by the end of the path.
     */
    private static final String REGEX = "/api_doc(/.*)?$";
    /**
     * Compiled once at class load so that each call to match reuses the same Pattern rather than
     * recompiling REGEX.
     */
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    /**
     * Column definitions for every "request parameters" table; the static block adds four columns
     * in the order name, required, type, desc, and each RequestParamValue row is laid out against
     * these columns in that order.
     */
    private static final List<EntryConfig> requestParams = new ArrayList<>();

    /**
     * Used twice with two roles: as the query-string key that selects the section in execute, and
     * as the column key of the type column in requestParams and formInfoParams.
     */
    private static final String TYPE = "type";
    private static final String APP_ID = "appId";
    private static final String FORM_ID = "formId";

    /**
     * Serves as the property name requested from the current user and as the claim key under which
     * that value goes into the signed token.
     */
    private static final String PHONE = "phone";

    /**
     * Not referenced by any method shown here.
     */
    private static final String USER_ID = "userId";
    /**
     * This key and ACCOUNT_ID are the claim keys carrying the current request context's tenant and
     * account into the token built in the auth section.
     */
    private static final String TENANT_ID = "tenantId";
    private static final String ACCOUNT_ID = "accountId";
    /**
     * Key of the single entry in the auth and formGetQuery request samples, whose value is the
     * full example URL.
     */
    private static final String URL = "url";

    /**
     * Column layout for the form-content table of the formInfo section: number, alias, name, type,
     * desc, matching the argument order of each FormInfoValue built there.
     */
    private static final List<EntryConfig> formInfoParams;
    /**
     * Two-column layout (code, desc) for the comparison-operator appendix, filled by ApiCodeDesc
     * rows taken from the operator map.
     */
    private static final List<EntryConfig> compareDesc;
    /**
     * Two-column layout (code, desc) for the error-code appendix, filled by the three ApiCodeDesc
     * rows built in that branch.
     */
    private static final List<EntryConfig> errorCodeDesc;
    static {
        // Builds all four column tables once at class load; every column uses the plain text field
        // type and a localized header loaded from the bos-nocode-service resource group.
        EntryConfig entryConfig1 = new EntryConfig("name", ResManager.loadKDString("参数名", "ApiDocServiceQueryImpl_0", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        EntryConfig entryConfig2 = new EntryConfig("required", ResManager.loadKDString("必选", "ApiDocServiceQueryImpl_1", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        EntryConfig entryConfig3 = new EntryConfig(TYPE, ResManager.loadKDString("类型", "ApiDocServiceQueryImpl_2", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        EntryConfig entryConfig4 = new EntryConfig("desc", ResManager.loadKDString("说明", "ApiDocServiceQueryImpl_3", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        requestParams.add(entryConfig1);
        requestParams.add(entryConfig2);
        requestParams.add(entryConfig3);
        requestParams.add(entryConfig4);

        formInfoParams = new ArrayList<>();
        EntryConfig entryConfig11 = new EntryConfig("number", ResManager.loadKDString("内容内码", "ApiDocServiceQueryImpl_4", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        // Only the alias column gets the extra true argument; the alias Items of the formInfo and
        // wfInfo sections pass the same flag.
        EntryConfig entryConfig21 = new EntryConfig("alias", ResManager.loadKDString("内容别名", "ApiDocServiceQueryImpl_5", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), true);
        EntryConfig entryConfig31 = new EntryConfig("name", ResManager.loadKDString("内容名称", "ApiDocServiceQueryImpl_6", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        EntryConfig entryConfig41 = new EntryConfig(TYPE, ResManager.loadKDString("类型", "ApiDocServiceQueryImpl_2", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        EntryConfig entryConfig5 = new EntryConfig("desc", ResManager.loadKDString("说明", "ApiDocServiceQueryImpl_3", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        formInfoParams.add(entryConfig11);
        formInfoParams.add(entryConfig21);
        formInfoParams.add(entryConfig31);
        formInfoParams.add(entryConfig41);
        formInfoParams.add(entryConfig5);

        // Operator table columns; they reuse the resource key of the shared description header, so
        // that header is translated once for all tables.
        compareDesc = new ArrayList<>();
        EntryConfig entryConfig12 = new EntryConfig("code", ResManager.loadKDString("比较符", "ApiDocServiceQueryImpl_7", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        EntryConfig entryConfig22 = new EntryConfig("desc", ResManager.loadKDString("说明", "ApiDocServiceQueryImpl_3", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        compareDesc.add(entryConfig12);
        compareDesc.add(entryConfig22);

        // Error-code table columns; the code header has its own resource key, and the description
        // header reuses the shared one.
        errorCodeDesc = new ArrayList<>();
        EntryConfig entryConfig13 = new EntryConfig("code", ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_8", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        EntryConfig entryConfig23 = new EntryConfig("desc", ResManager.loadKDString("说明", "ApiDocServiceQueryImpl_3", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString());
        errorCodeDesc.add(entryConfig13);
        errorCodeDesc.add(entryConfig23);
    }

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        // Recorded first so that the reported duration covers metadata and database lookups done
        // by the chosen branch.
        long startTime = System.currentTimeMillis();
        // The query-string "type" selects exactly one section of the document, and each branch
        // below appends at most one row. A missing type reads as "", which no branch takes, so the
        // document is then empty.
        String apiType = StringUtils.defaultString(param.getRequest().getHttpQueryString().get(TYPE));
        // Holds at most one map, since only the matching branch adds to it.
        List<Map<String, Object>> rows = Lists.newArrayList();

        // Fetched once and used as the prefix of every URL shown in the document, so the examples
        // point at the server that answered the request.
        String domainContextUrl = UrlService.getDomainContextUrl();
        // The first two sections are compared against ApiDocTypeEnum names; the others compare
        // against string literals.
        if(ApiDocTypeEnum.request_info.toString().equals(apiType)) {
            // A graphic display Item with an empty label and no columns; its text tells callers to
            // send the access_token and api headers, with api set to true, to append GET
            // parameters to the URL, and for POST to also send a JSON Content-Type header.
            Item displayItem = new Item(ID.genStringId(), "", ApiDocFieldTypeEnum.nocodegraphicdisplayfield.toString(), new ArrayList<>(0),
                    ResManager.loadKDString("使用GET和POST时，均需要在请求头中携带access_token、api两个参数，且api参数值需要设置为true。\n", "ApiDocServiceQueryImpl_9", "bos-nocode-service", new Object[0])
            + ResManager.loadKDString("使用GET请求时，相关参数必须拼接在URL后进行请求。\n", "ApiDocServiceQueryImpl_10", "bos-nocode-service", new Object[0])
            + ResManager.loadKDString("使用POST请求时，请求头需要额外携带Content-Type参数，且参数值需要设置为application/json。", "ApiDocServiceQueryImpl_11", "bos-nocode-service", new Object[0]));
            // This section's title is passed through the constructor, while the other sections
            // call setTitle on an instance built with no arguments.
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO(ResManager.loadKDString("请求格式", "ApiDocServiceQueryImpl_12", "bos-nocode-service", new Object[0]));
            apiInfoNewDO.getItems().add(displayItem);
            // toMap flattens the section into the map form that becomes the result row.
            rows.add(apiInfoNewDO.toMap());
        } else if(ApiDocTypeEnum.auth.toString().equals(apiType)) {
            // Reads only the phone property of the current user; this value becomes one of the
            // three token claims below.
            String phone = UserServiceHelper.getCurrentUser(PHONE).getString(PHONE);
            // Claims for the sign token: tenant and account from the current request context plus
            // the phone, all under the constant keys declared above.
            Map<String, String> userInfo = new HashMap<>();
            userInfo.put(TENANT_ID, RequestContext.get().getTenantId());
            userInfo.put(ACCOUNT_ID, RequestContext.get().getAccountId());
            userInfo.put(PHONE, phone);
            // Signs the claims with the key from getApiSecretKey, which is created on first use,
            // and with an expiry about two years ahead from getExpiredTime, so each doc request
            // yields a fresh, long-lived sign.
            String sign = JWTUtils.generateJWTByMapParameters(userInfo, getApiSecretKey(), getExpiredTime());
            // The token endpoint sits directly under the domain context URL, outside the
            // /nocode/v2 prefix used by the data APIs.
            String accessTokenURL = domainContextUrl + "/nocode/getAccessToken.do";
            Item accessTokenUrl = new Item(ID.genStringId(), "Access Token URL", ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), accessTokenURL);
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO(ResManager.loadKDString("认证 GET", "ApiDocServiceQueryImpl_13", "bos-nocode-service", new Object[0]));
            apiInfoNewDO.getItems().add(accessTokenUrl);
            List<RequestParamValue> values = new ArrayList<>();
            // The single required parameter row; its description embeds the generated sign, so the
            // table shows the caller a ready-to-use value.
            values.add(new RequestParamValue("sign", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("签名：", "ApiDocServiceQueryImpl_15", "bos-nocode-service", new Object[0]) + sign));
            // Parameter tables pair the shared requestParams columns with a list of
            // RequestParamValue rows, using the entry-field display type.
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求参数", "ApiDocServiceQueryImpl_16", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), requestParams, values));

            Map<String, Object> map = new HashMap<>();
            map.put(URL, accessTokenURL + "?sign=" + sign);
            // Pretty-printed from a one-entry map, so the sample shows as a small JSON object with
            // the url key.
            PreviewInfo requestDemo = new PreviewInfo(ResManager.loadKDString("提交数据提示", "ApiDocServiceQueryImpl_17", "bos-nocode-service", new Object[0]), JsonUtil.prettyPrint(map));
            apiInfoNewDO.getPreviewInfos().add(requestDemo);
            // The success sample is hand-built JSON text with localized descriptions as values;
            // unlike the form query samples it is not parsed, so its spacing is shown as written.
            PreviewInfo previewInfo2 = new PreviewInfo(ResManager.loadKDString("成功时响应数据示例", "ApiDocServiceQueryImpl_18", "bos-nocode-service", new Object[0]),
                    "{\n" +
                    "    \"data\": {\n" +
                    "        \"access_token\": \"YOUR_ACCESS_TOKEN\",\n" +
                    "        \"success\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_19", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "        \"error_desc\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_20", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "        \"expire_time\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_21", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "        \"error_code\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_22", "bos-nocode-service", new Object[0]) + "\"\n" +
                    "    },\n" +
                    "    \"state\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_23", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "    \"status\": \"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_24", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "    \"errorCode\": \"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_25", "bos-nocode-service", new Object[0]) + "\"\n" +
                    "}");
            apiInfoNewDO.getPreviewInfos().add(previewInfo2);
            // A generic failure shape holding only an error code and a message.
            PreviewInfo previewInfo3 = new PreviewInfo(ResManager.loadKDString("失败时响应数据示例", "ApiDocServiceQueryImpl_26", "bos-nocode-service", new Object[0]),
                    "{\n" +
                            "  \"errorCode\": \"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_27", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "  \"message\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_28", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}"
            );
            apiInfoNewDO.getPreviewInfos().add(previewInfo3);
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("formInfo")) {
            // Only formId is read; this section takes no appId.
            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            // Loads every alias record of this form; the source column holds a form or field
            // number and alias the name chosen for it, and both columns are used to build the
            // lookup map.
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_forminfo_alias",
                    "source,alias", new QFilter("entityNumber", "=", formId).toArray());
            // Collectors.toMap throws IllegalStateException if two records share a source, and
            // NullPointerException if an alias value comes back null, so one bad alias record
            // fails the whole request.
            Map<String, String> source2Alias = Arrays.stream(loaded).collect(
                    Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("表单信息","ApiDocServiceQueryImpl_29", "bos-nocode-service", new Object[0]));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("表单内码", "ApiDocServiceQueryImpl_30", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), formId));
            // Uses getAlias rather than getAliasOrSource, so a form without an alias shows an
            // empty alias rather than repeating its id.
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("表单别名", "ApiDocServiceQueryImpl_31", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), getAlias(formId, source2Alias), true));
            // The list-column configuration decides which fields are documented and in what order;
            // each entry is read for its number and name keys.
            List<Map<String, Object>> listItems = ListConfigUtils.getListItemConfig(formId);
            List<FormInfoValue> values = listItems.stream().map(e -> {
                String number = (String) e.get("number");
                // Looked up inside the lambda, so the cached metadata is fetched once per list
                // column rather than once per section.
                MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
                // A column number that matches no property gives a null here, which the instanceof
                // checks below and in getFieldDesc treat as unknown, leaving the type name and
                // description empty.
                IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, number);
                String propName = "";
                // Only no-code properties have a type name read through PropInfoParser; other
                // properties keep the empty type name.
                if (property instanceof NoCodeProp) {
                    propName = new PropInfoParser().getPropName(property.getClass());
                }
                // Field aliases come from the same map as the form alias, keyed by the field
                // number.
                return new FormInfoValue(number, getAlias(number, source2Alias), (String) e.get("name"), propName, getFieldDesc(property));
            }).collect(Collectors.toList());
            Item formInfoItem = new Item(ID.genStringId(), ResManager.loadKDString("表单内容信息", "ApiDocServiceQueryImpl_32", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), formInfoParams, values);
            // Marks the whole form-content table for batch alias handling, in addition to the
            // per-column alias flag in formInfoParams.
            formInfoItem.setBatchAlias(true);
            apiInfoNewDO.getItems().add(formInfoItem);
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("formGetQuery")) {
            String appId = param.getRequest().getHttpQueryString().get(APP_ID);
            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            // Same alias lookup as the formInfo section, with the same failure on duplicate
            // sources or null aliases.
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_forminfo_alias",
                    "source,alias", new QFilter("entityNumber", "=", formId).toArray());
            Map<String, String> formAlias = Arrays.stream(loaded).collect(
                    Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("查找表单记录 GET","ApiDocServiceQueryImpl_33", "bos-nocode-service", new Object[0]));
            // The URL path uses the form alias when one is set, otherwise the form id: with appId
            // "app1" and alias "orders" it ends in "/nocode/v2/app1/orders".
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求URL", "ApiDocServiceQueryImpl_34", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), domainContextUrl + String.format("/nocode/v2/%s/%s", appId, getAliasOrSource(formId, formAlias))));

            // Every parameter here is optional; the descriptions give page 1 and 20 rows as the
            // defaults, and creation time descending as the default order.
            List<RequestParamValue> values = new ArrayList<>();
            // page_no
            values.add(new RequestParamValue("page_no", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "int", ResManager.loadKDString("页码（从1开始），不传则默认是1", "ApiDocServiceQueryImpl_36", "bos-nocode-service", new Object[0])));
            // page_size
            values.add(new RequestParamValue("page_size", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "int", ResManager.loadKDString("每页显示的表单记录数量，不传则默认是20", "ApiDocServiceQueryImpl_37", "bos-nocode-service", new Object[0])));
            //search
            values.add(new RequestParamValue("search", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("输入搜索的关键词（模糊搜索）", "ApiDocServiceQueryImpl_38", "bos-nocode-service", new Object[0])));
            //order_by
            values.add(new RequestParamValue("order_by", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("设置排序条件，不传该参数时默认按创建时间倒序排序。详见附录-排序条件", "ApiDocServiceQueryImpl_39", "bos-nocode-service", new Object[0])));
            //schemaId
            values.add(new RequestParamValue("schemaId", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("视图内码", "ApiDocServiceQueryImpl_40", "bos-nocode-service", new Object[0])));
            //filter
            values.add(new RequestParamValue("filter", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("设置筛选条件。详见附录-筛选条件", "ApiDocServiceQueryImpl_41", "bos-nocode-service", new Object[0])));
            //alias
            values.add(new RequestParamValue("alias", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("设置使用内容内码或内容别名作为参数名。false为内容内码，true为内容别名，参数不传时默认为false", "ApiDocServiceQueryImpl_42", "bos-nocode-service", new Object[0])));
            // Adds the parameter table after the URL Item, which fixes the display order of the
            // section.
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求参数", "ApiDocServiceQueryImpl_16", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), requestParams, values));

            Map<String, Object> map = new HashMap<>();
            // The sample URL always asks for page 1, 20 rows and alias=true, matching the alias
            // keys used in the sample row below.
            map.put(URL, domainContextUrl + String.format("/nocode/v2/%s/%s?page_no=1&page_size=20&alias=true", appId, getAliasOrSource(formId, formAlias)));
            PreviewInfo requestDemo = new PreviewInfo(ResManager.loadKDString("提交数据提示", "ApiDocServiceQueryImpl_17", "bos-nocode-service", new Object[0]), JsonUtil.prettyPrint(map));
            apiInfoNewDO.getPreviewInfos().add(requestDemo);
            // The success sample is built as JSON text with one pretty-printed sample row inside
            // rows, parsed back into a Map and printed again so the nested row is re-indented
            // consistently; the parse only works while every concatenated localized label is free
            // of unescaped double quotes.
            PreviewInfo previewInfo2 = new PreviewInfo(ResManager.loadKDString("成功时响应数据示例", "ApiDocServiceQueryImpl_18", "bos-nocode-service", new Object[0]),
                    JsonUtil.prettyPrint(SerializationUtils.fromJsonString("{\n" +
                    "  \"data\":{\n" +
                    "    \"extra\":\"" + ResManager.loadKDString("扩展信息", "ApiDocServiceQueryImpl_43", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "    \"lastPage\":\"" + ResManager.loadKDString("是否最后一页", "ApiDocServiceQueryImpl_44", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "    \"pageNo\":\"" + ResManager.loadKDString("页码", "ApiDocServiceQueryImpl_45", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "    \"pageSize\":\"" + ResManager.loadKDString("每页显示的表单记录数量", "ApiDocServiceQueryImpl_46", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "    \"rows\":[\n       " + JsonUtil.prettyPrint(getFormFieldDemoData(formId, true, formAlias, false)) +
                    "    \n],\n" +
                    "    \"totalCount\":\"" + ResManager.loadKDString("查找的表单记录总数量", "ApiDocServiceQueryImpl_47", "bos-nocode-service", new Object[0]) + "\"\n  },\n" +
                    "  \"errorCode\":\"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_48", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "  \"message\":\"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_49", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "  \"status\":\"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_50", "bos-nocode-service", new Object[0]) + "\",\n" +
                    "  \"traceId\":\"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_51", "bos-nocode-service", new Object[0]) + "\"\n" +
                    "}", Map.class))
            );
            apiInfoNewDO.getPreviewInfos().add(previewInfo2);
            // Shared failure shape of the form and workflow sections: error data, code, message,
            // status and trace id.
            PreviewInfo previewInfo3 = new PreviewInfo(ResManager.loadKDString("失败时响应数据示例", "ApiDocServiceQueryImpl_26", "bos-nocode-service", new Object[0]),
                    "{\n" +
                            "    \"data\": \"" + ResManager.loadKDString("错误记录数据", "ApiDocServiceQueryImpl_52", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"errorCode\": \"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_53", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"message\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_54", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"status\": \"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_24", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"traceId\": \"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_55", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}"
            );
            apiInfoNewDO.getPreviewInfos().add(previewInfo3);
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("formPostQuery")) {
            String appId = param.getRequest().getHttpQueryString().get(APP_ID);
            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            // Same alias lookup and duplicate or null alias rules as the GET query section.
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_forminfo_alias",
                    "source,alias", new QFilter("entityNumber", "=", formId).toArray());
            Map<String, String> formAlias = Arrays.stream(loaded).collect(
                    Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("查找表单记录 POST","ApiDocServiceQueryImpl_56", "bos-nocode-service", new Object[0]));
            // Same URL as the GET query; only the HTTP method differs, which is reflected in the
            // title.
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求URL", "ApiDocServiceQueryImpl_34", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), domainContextUrl + String.format("/nocode/v2/%s/%s", appId, getAliasOrSource(formId, formAlias))));

            List<RequestParamValue> values = new ArrayList<>();
            // page_no
            values.add(new RequestParamValue("page_no", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "int", ResManager.loadKDString("页码（从1开始），不传则默认是1", "ApiDocServiceQueryImpl_36", "bos-nocode-service", new Object[0])));
            // page_size
            values.add(new RequestParamValue("page_size", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "int", ResManager.loadKDString("每页显示的表单记录数量，不传则默认是20", "ApiDocServiceQueryImpl_37", "bos-nocode-service", new Object[0])));
            // search
            values.add(new RequestParamValue("search", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("输入搜索的关键词（模糊搜索）", "ApiDocServiceQueryImpl_38", "bos-nocode-service", new Object[0])));
            // order_by
            values.add(new RequestParamValue("order_by", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("设置排序条件，不传该参数时默认按创建时间倒序排序。详见附录-排序条件", "ApiDocServiceQueryImpl_39", "bos-nocode-service", new Object[0])));
            // schemaId
            values.add(new RequestParamValue("schemaId", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("视图内码", "ApiDocServiceQueryImpl_40", "bos-nocode-service", new Object[0])));
            // filter
            values.add(new RequestParamValue("filter", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("设置筛选条件，可以为空，但必须带有本参数。详见附录-筛选条件", "ApiDocServiceQueryImpl_57", "bos-nocode-service", new Object[0])));
            // alias
            values.add(new RequestParamValue("alias", ResManager.loadKDString("否","ApiDocServiceQueryImpl_35",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("值为”true“时使用”内容别名“替换”内容内码“，否则不替换“", "ApiDocServiceQueryImpl_58", "bos-nocode-service", new Object[0])));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求参数", "ApiDocServiceQueryImpl_16", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), requestParams, values));

            // The body sample carries only filter, whose value is a localized note that the
            // condition may be empty.
            Map<String, Object> itemMap = new HashMap<>();
            itemMap.put("filter", ResManager.loadKDString("过滤条件，可为空", "ApiDocServiceQueryImpl_59", "bos-nocode-service", new Object[0]));
            PreviewInfo requestDemo = new PreviewInfo(ResManager.loadKDString("提交数据提示", "ApiDocServiceQueryImpl_17", "bos-nocode-service", new Object[0]),  JsonUtil.prettyPrint(itemMap));
            apiInfoNewDO.getPreviewInfos().add(requestDemo);
            // Identical success sample to the GET query, including one sample row with the record
            // id and without triggerWf.
            PreviewInfo previewInfo2 = new PreviewInfo(ResManager.loadKDString("成功时响应数据示例", "ApiDocServiceQueryImpl_18", "bos-nocode-service", new Object[0]),
                    JsonUtil.prettyPrint(SerializationUtils.fromJsonString("{\n" +
                            "  \"data\":{\n" +
                            "    \"extra\":\"" + ResManager.loadKDString("扩展信息", "ApiDocServiceQueryImpl_43", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"lastPage\":\"" + ResManager.loadKDString("是否最后一页", "ApiDocServiceQueryImpl_44", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"pageNo\":\"" + ResManager.loadKDString("页码", "ApiDocServiceQueryImpl_45", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"pageSize\":\"" + ResManager.loadKDString("每页显示的表单记录数量", "ApiDocServiceQueryImpl_46", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"rows\":[\n       " + JsonUtil.prettyPrint(getFormFieldDemoData(formId, true, formAlias, false)) +
                            "    \n],\n" +
                            "    \"totalCount\":\"" + ResManager.loadKDString("查找的表单记录总数量", "ApiDocServiceQueryImpl_47", "bos-nocode-service", new Object[0]) + "\"\n  },\n" +
                            "  \"errorCode\":\"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_48", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "  \"message\":\"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_49", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "  \"status\":\"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_50", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "  \"traceId\":\"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_51", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}", Map.class))
            );
            apiInfoNewDO.getPreviewInfos().add(previewInfo2);
            PreviewInfo previewInfo3 = new PreviewInfo(ResManager.loadKDString("失败时响应数据示例", "ApiDocServiceQueryImpl_26", "bos-nocode-service", new Object[0]),
                    "{\n" +
                            "    \"data\": \"" + ResManager.loadKDString("错误记录数据", "ApiDocServiceQueryImpl_52", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"errorCode\": \"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_53", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"message\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_54", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"status\": \"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_24", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"traceId\": \"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_55", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}"
            );
            apiInfoNewDO.getPreviewInfos().add(previewInfo3);
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("formAdd")) {
            String appId = param.getRequest().getHttpQueryString().get(APP_ID);
            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_forminfo_alias",
                    "source,alias", new QFilter("entityNumber", "=", formId).toArray());
            // Same alias lookup and duplicate or null alias rules as the query sections.
            Map<String, String> formAlias = Arrays.stream(loaded).collect(
                    Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("新增表单记录 POST","ApiDocServiceQueryImpl_60", "bos-nocode-service", new Object[0]));
            // Creation posts to the same form URL as the query sections.
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求URL", "ApiDocServiceQueryImpl_34", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), domainContextUrl + String.format("/nocode/v2/%s/%s", appId, getAliasOrSource(formId, formAlias))));

            List<RequestParamValue> values = new ArrayList<>();
            // data
            values.add(new RequestParamValue("data", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "list", ResManager.loadKDString("控件数据，数据对象中不要包含id，不然会被当做修改数据", "ApiDocServiceQueryImpl_61", "bos-nocode-service", new Object[0])));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求参数", "ApiDocServiceQueryImpl_16", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), requestParams, values));

            // Body sample is {"data":[record]} with one generated record.
            Map<String, Object> dataMap = new HashMap<>();
            List<Map<String, Object>> data = new ArrayList<>();
            // includeId false keeps the id key out of the sample, matching the rule that a new
            // record must not carry an id; addTriggerWfParam true appends the triggerWf flag.
            data.add(getFormFieldDemoData(formId, false, formAlias, true));
            dataMap.put("data", data);
            PreviewInfo requestDemo = new PreviewInfo(ResManager.loadKDString("提交数据提示", "ApiDocServiceQueryImpl_17", "bos-nocode-service", new Object[0]),  JsonUtil.prettyPrint(dataMap));
            apiInfoNewDO.getPreviewInfos().add(requestDemo);
            // Batch result shape with success and fail counts and one result entry per submitted
            // record, given as literal text.
            PreviewInfo previewInfo2 = new PreviewInfo(ResManager.loadKDString("成功时响应数据示例", "ApiDocServiceQueryImpl_18", "bos-nocode-service", new Object[0]),
                    "{\n    \"data\": {\n" +
                            "    \"extra\":\"" + ResManager.loadKDString("扩展信息", "ApiDocServiceQueryImpl_43", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"failCount\": \"" + ResManager.loadKDString("失败数量", "ApiDocServiceQueryImpl_62", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"result\": [\n" +
                            "            {\n" +
                            "                \"billIndex\": \"" + ResManager.loadKDString("表单记录索引", "ApiDocServiceQueryImpl_63", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"billStatus\": \"" + ResManager.loadKDString("表单记录是否新增成功", "ApiDocServiceQueryImpl_64", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"errors\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_65", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"extra\": \"" + ResManager.loadKDString("扩展信息", "ApiDocServiceQueryImpl_66", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"id\": \"" + ResManager.loadKDString("表单记录内码", "ApiDocServiceQueryImpl_67", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"keys\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_68", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"number\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_69", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"type\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_70", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "            }\n" +
                            "        ],\n" +
                            "        \"successCount\": \"" + ResManager.loadKDString("成功数量", "ApiDocServiceQueryImpl_71", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "    },\n" +
                            "   \"errorCode\":\"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_72", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "   \"message\":\"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_73", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "   \"status\":\"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_74", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "   \"traceId\":\"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_75", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}");
            apiInfoNewDO.getPreviewInfos().add(previewInfo2);
            PreviewInfo previewInfo3 = new PreviewInfo(ResManager.loadKDString("失败时响应数据示例", "ApiDocServiceQueryImpl_26", "bos-nocode-service", new Object[0]),
                    "{\n" +
                            "    \"data\": \"" + ResManager.loadKDString("错误记录数据", "ApiDocServiceQueryImpl_52", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"errorCode\": \"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_53", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"message\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_54", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"status\": \"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_24", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"traceId\": \"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_55", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}"
            );
            apiInfoNewDO.getPreviewInfos().add(previewInfo3);
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("formUpdate")) {
            String appId = param.getRequest().getHttpQueryString().get(APP_ID);
            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_forminfo_alias",
                    "source,alias", new QFilter("entityNumber", "=", formId).toArray());
            // Same alias lookup and duplicate or null alias rules as the other form sections.
            Map<String, String> formAlias = Arrays.stream(loaded).collect(
                    Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("修改表单记录 POST","ApiDocServiceQueryImpl_76", "bos-nocode-service", new Object[0]));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求URL", "ApiDocServiceQueryImpl_34", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), domainContextUrl + String.format("/nocode/v2/%s/%s", appId, getAliasOrSource(formId, formAlias))));

            List<RequestParamValue> values = new ArrayList<>();
            // data
            values.add(new RequestParamValue("data", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "list", ResManager.loadKDString("控件数据，数据对象中要包含修改的记录id，不然会被当做新增数据", "ApiDocServiceQueryImpl_77", "bos-nocode-service", new Object[0])));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求参数", "ApiDocServiceQueryImpl_16", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), requestParams, values));

            Map<String, Object> dataMap = new HashMap<>();
            List<Map<String, Object>> data = new ArrayList<>();
            // includeId true adds the id key after the field keys; triggerWf is also appended, so
            // it ends up last.
            data.add(getFormFieldDemoData(formId, true, formAlias, true));
            dataMap.put("data", data);
            PreviewInfo requestDemo = new PreviewInfo(ResManager.loadKDString("提交数据提示", "ApiDocServiceQueryImpl_17", "bos-nocode-service", new Object[0]),  JsonUtil.prettyPrint(dataMap));
            apiInfoNewDO.getPreviewInfos().add(requestDemo);
            // Same batch result shape as formAdd; only the billStatus description differs.
            PreviewInfo previewInfo2 = new PreviewInfo(ResManager.loadKDString("成功时响应数据示例", "ApiDocServiceQueryImpl_18", "bos-nocode-service", new Object[0]),
                    "{\n    \"data\": {\n" +
                            "    \"extra\":\"" + ResManager.loadKDString("扩展信息", "ApiDocServiceQueryImpl_43", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"failCount\": \"" + ResManager.loadKDString("失败数量", "ApiDocServiceQueryImpl_62", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"result\": [\n" +
                            "            {\n" +
                            "                \"billIndex\": \"" + ResManager.loadKDString("表单记录索引", "ApiDocServiceQueryImpl_63", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"billStatus\": \"" + ResManager.loadKDString("表单记录是否修改成功", "ApiDocServiceQueryImpl_78", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"errors\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_65", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"extra\": \"" + ResManager.loadKDString("扩展信息", "ApiDocServiceQueryImpl_66", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"id\": \"" + ResManager.loadKDString("表单记录内码", "ApiDocServiceQueryImpl_67", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"keys\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_68", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"number\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_69", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"type\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_70", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "            }\n" +
                            "        ],\n" +
                            "        \"successCount\": \"" + ResManager.loadKDString("成功数量", "ApiDocServiceQueryImpl_71", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "    },\n" +
                            "   \"errorCode\":\"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_72", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "   \"message\":\"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_73", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "   \"status\":\"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_74", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "   \"traceId\":\"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_75", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}");
            apiInfoNewDO.getPreviewInfos().add(previewInfo2);
            PreviewInfo previewInfo3 = new PreviewInfo(ResManager.loadKDString("失败时响应数据示例", "ApiDocServiceQueryImpl_26", "bos-nocode-service", new Object[0]),
                    "{\n" +
                            "    \"data\": \"" + ResManager.loadKDString("错误记录数据", "ApiDocServiceQueryImpl_52", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"errorCode\": \"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_53", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"message\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_54", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"status\": \"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_24", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"traceId\": \"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_55", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}"
            );
            apiInfoNewDO.getPreviewInfos().add(previewInfo3);
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("formDelete")) {
            String appId = param.getRequest().getHttpQueryString().get(APP_ID);
            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_forminfo_alias",
                    "source,alias", new QFilter("entityNumber", "=", formId).toArray());
            // Same alias lookup and duplicate or null alias rules as the other form sections.
            Map<String, String> formAlias = Arrays.stream(loaded).collect(
                    Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("删除表单记录 POST","ApiDocServiceQueryImpl_79", "bos-nocode-service", new Object[0]));
            // Deletion uses the form URL with "/delete" appended: "/nocode/v2/app1/orders/delete"
            // for appId "app1" and alias "orders".
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求URL", "ApiDocServiceQueryImpl_34", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), domainContextUrl + String.format("/nocode/v2/%s/%s/delete", appId, getAliasOrSource(formId, formAlias))));

            List<RequestParamValue> values = new ArrayList<>();
            // filter
            values.add(new RequestParamValue("filter", ResManager.loadKDString("是","ApiDocServiceQueryImpl_14",  "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("删除的filter，建议如示例一样只按照表单记录内码进行删除，详见附录-筛选条件", "ApiDocServiceQueryImpl_80", "bos-nocode-service", new Object[0])));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求参数", "ApiDocServiceQueryImpl_16", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), requestParams, values));

            // Sample filter of the form "id in (...)", using the IN operator listed in the
            // comparison-operator appendix.
            Map<String, Object> itemMap = new HashMap<>();
            itemMap.put("filter", ResManager.loadKDString("id in (表单记录内码1,表单记录内码2)", "ApiDocServiceQueryImpl_81", "bos-nocode-service", new Object[0]));
            PreviewInfo requestDemo = new PreviewInfo(ResManager.loadKDString("提交数据提示", "ApiDocServiceQueryImpl_17", "bos-nocode-service", new Object[0]),  JsonUtil.prettyPrint(itemMap));
            apiInfoNewDO.getPreviewInfos().add(requestDemo);
            // Deletion results add the filter that was applied and a total count beside the
            // success and fail counts.
            PreviewInfo previewInfo2 = new PreviewInfo(ResManager.loadKDString("成功时响应数据示例", "ApiDocServiceQueryImpl_18", "bos-nocode-service", new Object[0]),
                    "{\n  \"data\": {\n" +
                            "    \"failCount\": \"" + ResManager.loadKDString("失败数量", "ApiDocServiceQueryImpl_82", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"filter\": \"" + ResManager.loadKDString("用到的过滤条件", "ApiDocServiceQueryImpl_83", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"result\": [\n" +
                            "      {\n" +
                            "        \"billIndex\": \"" + ResManager.loadKDString("删除的第几行表单记录", "ApiDocServiceQueryImpl_84", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"billStatus\": \"" + ResManager.loadKDString("是否删除成功", "ApiDocServiceQueryImpl_85", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"errors\": \"" + ResManager.loadKDString("错误消息列表", "ApiDocServiceQueryImpl_86", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"id\": \"" + ResManager.loadKDString("表单记录内码", "ApiDocServiceQueryImpl_87", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"number\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_88", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "      }\n" +
                            "    ],\n" +
                            "    \"successCount\": \"" + ResManager.loadKDString("成功数量", "ApiDocServiceQueryImpl_89", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"totalCount\": \"" + ResManager.loadKDString("删除的表单记录总数量", "ApiDocServiceQueryImpl_90", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "  },\n" +
                            "   \"errorCode\":\"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_72", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "   \"message\":\"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_73", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "   \"status\":\"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_74", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "   \"traceId\":\"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_75", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}");
            apiInfoNewDO.getPreviewInfos().add(previewInfo2);
            PreviewInfo previewInfo3 = new PreviewInfo(ResManager.loadKDString("失败时响应数据示例", "ApiDocServiceQueryImpl_26", "bos-nocode-service", new Object[0]),
                    "{\n" +
                            "    \"data\": \"" + ResManager.loadKDString("错误记录数据", "ApiDocServiceQueryImpl_52", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"errorCode\": \"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_53", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"message\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_54", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"status\": \"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_24", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"traceId\": \"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_55", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}"
            );
            apiInfoNewDO.getPreviewInfos().add(previewInfo3);
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("wfInfo")) {
            String wfModelId = param.getRequest().getHttpQueryString().get("wfModelId");
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_wfinfo_alias",
                    "source,alias", new QFilter("modelId", "=", wfModelId).toArray());
            // Same toMap rules as the form sections: duplicate sources or a null alias make the
            // request fail.
            Map<String, String> source2Alias = Arrays.stream(loaded).collect(
                    Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("流程信息","ApiDocServiceQueryImpl_91", "bos-nocode-service", new Object[0]));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("流程内码", "ApiDocServiceQueryImpl_92", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), wfModelId));
            // Empty alias when the workflow has none, like the form alias in formInfo.
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("流程别名", "ApiDocServiceQueryImpl_93", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), getAlias(wfModelId, source2Alias), true));
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("wfTrigger")) {
            String appId = param.getRequest().getHttpQueryString().get(APP_ID);
            String wfModelId = param.getRequest().getHttpQueryString().get("wfModelId");
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("触发流程 POST", "ApiDocServiceQueryImpl_94", "bos-nocode-service", new Object[0]));
            // The trigger URL is fixed per app, with type=trigger in its query string, so the
            // workflow alias is never part of the path.
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求URL", "ApiDocServiceQueryImpl_34", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodetextfield.toString(), new ArrayList<>(), domainContextUrl + String.format("/nocode/v2/%s/wfmodel?type=trigger", appId)));

            // Loaded after the URL Item because aliases are only needed for the body sample; the
            // order of the two steps does not change the output.
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_wfinfo_alias",
                    "source,alias", new QFilter("modelId", "=", wfModelId).toArray());
            Map<String, String> source2Alias = Arrays.stream(loaded).collect(
                    Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));
            List<RequestParamValue> values = new ArrayList<>();
            values.add(new RequestParamValue("wfModelId", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("流程模型内码", "ApiDocServiceQueryImpl_95", "bos-nocode-service", new Object[0])));
            values.add(new RequestParamValue("businessKey", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("表单记录内码", "ApiDocServiceQueryImpl_96", "bos-nocode-service", new Object[0])));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求参数", "ApiDocServiceQueryImpl_16", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), requestParams, values));

            Map<String, Object> dataMap = new HashMap<>();
            List<Map<String, Object>> data = new ArrayList<>();
            Map<String, Object> itemMap = new HashMap<>();
            // The sample names the workflow by alias when one exists, otherwise by its model id.
            itemMap.put("wfModelId", getAliasOrSource(wfModelId, source2Alias));
            itemMap.put("businessKey", ResManager.loadKDString("表单记录内码", "ApiDocServiceQueryImpl_96", "bos-nocode-service", new Object[0]));
            data.add(itemMap);
            dataMap.put("data", data);
            PreviewInfo requestDemo = new PreviewInfo(ResManager.loadKDString("提交数据提示", "ApiDocServiceQueryImpl_17", "bos-nocode-service", new Object[0]),  JsonUtil.prettyPrint(dataMap));
            apiInfoNewDO.getPreviewInfos().add(requestDemo);
            // Reuses the batch result shape, marking the per-record status fields as redundant and
            // showing the workflow id in id.
            PreviewInfo previewInfo2 = new PreviewInfo(ResManager.loadKDString("成功时响应数据示例", "ApiDocServiceQueryImpl_18", "bos-nocode-service", new Object[0]),
                    "{\n" +
                            "    \"data\": {\n" +
                            "        \"extra\": \"" + ResManager.loadKDString("扩展信息", "ApiDocServiceQueryImpl_97", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"failCount\": \"" + ResManager.loadKDString("失败数量", "ApiDocServiceQueryImpl_62", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "        \"result\": [\n" +
                            "            {\n" +
                            "                \"billIndex\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_98", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"billStatus\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_99", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"errors\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_100", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"extra\": \"" + ResManager.loadKDString("扩展信息", "ApiDocServiceQueryImpl_66", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"id\": \" " + ResManager.loadKDString("流程内码", "ApiDocServiceQueryImpl_92", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"keys\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_68", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"number\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_101", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "                \"type\": \"" + ResManager.loadKDString("冗余参数，无需关注", "ApiDocServiceQueryImpl_70", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "            }\n" +
                            "        ],\n" +
                            "        \"successCount\": \"" + ResManager.loadKDString("成功数量", "ApiDocServiceQueryImpl_71", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "    },\n" +
                            "    \"errorCode\": \"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_53", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"message\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_54", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"status\": \"" + ResManager.loadKDString("是否成功", "ApiDocServiceQueryImpl_102", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"traceId\": \"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_55", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}");
            apiInfoNewDO.getPreviewInfos().add(previewInfo2);
            PreviewInfo previewInfo3 = new PreviewInfo(ResManager.loadKDString("失败时响应数据示例", "ApiDocServiceQueryImpl_26", "bos-nocode-service", new Object[0]),
                    "{\n" +
                            "    \"data\": \"" + ResManager.loadKDString("错误记录数据", "ApiDocServiceQueryImpl_52", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"errorCode\": \"" + ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_53", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"message\": \"" + ResManager.loadKDString("错误信息", "ApiDocServiceQueryImpl_54", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"status\": \"" + ResManager.loadKDString("是否请求成功", "ApiDocServiceQueryImpl_24", "bos-nocode-service", new Object[0]) + "\",\n" +
                            "    \"traceId\": \"" + ResManager.loadKDString("请求日志内码", "ApiDocServiceQueryImpl_55", "bos-nocode-service", new Object[0]) + "\"\n" +
                            "}"
            );
            apiInfoNewDO.getPreviewInfos().add(previewInfo3);
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("appendix_filter")) {
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("筛选条件", "ApiDocServiceQueryImpl_103", "bos-nocode-service", new Object[0]));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), "", "nocodegraphicdisplayfield", new ArrayList<>(),
              ResManager.loadKDString("格式：内容内码/别名 比较符 内容值", "ApiDocServiceQueryImpl_104", "bos-nocode-service", new Object[0]) + "\n"
            + ResManager.loadKDString("多个筛选条件时使用and或or进行连接", "ApiDocServiceQueryImpl_105", "bos-nocode-service", new Object[0]) + "\n"
            + ResManager.loadKDString("比较符详见附录-比较符", "ApiDocServiceQueryImpl_106", "bos-nocode-service", new Object[0])));

            // A HashMap, so the four demos can print in an order other than insertion order.
            Map<String, String> demoMap = new HashMap<>();
            demoMap.put(ResManager.loadKDString("demo1（编号等于bill001）", "ApiDocServiceQueryImpl_107", "bos-nocode-service", new Object[0]), "billno EQ 'bill001'");
            demoMap.put(ResManager.loadKDString("demo2（数字大于100）", "ApiDocServiceQueryImpl_108", "bos-nocode-service", new Object[0]), "decimal_field BT 100");
            demoMap.put(ResManager.loadKDString("demo3（选项在...之中）", "ApiDocServiceQueryImpl_109", "bos-nocode-service", new Object[0]), ResManager.loadKDString("combo_field IN ('选项一', '选项二')", "ApiDocServiceQueryImpl_110", "bos-nocode-service", new Object[0]));
            demoMap.put(ResManager.loadKDString("demo4（选项不在...之中）", "ApiDocServiceQueryImpl_111", "bos-nocode-service", new Object[0]), ResManager.loadKDString("combo_field NI ('选项一', '选项二')", "ApiDocServiceQueryImpl_112", "bos-nocode-service", new Object[0]));
            apiInfoNewDO.getPreviewInfos().add(new PreviewInfo(ResManager.loadKDString("示例数据提示", "ApiDocServiceQueryImpl_113", "bos-nocode-service", new Object[0]), JsonUtil.prettyPrint(demoMap)));
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("appendix_order")) {
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("排序条件", "ApiDocServiceQueryImpl_114", "bos-nocode-service", new Object[0]));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), "", "nocodegraphicdisplayfield", new ArrayList<>(),
                    ResManager.loadKDString("格式：内容内码/别名 desc", "ApiDocServiceQueryImpl_115", "bos-nocode-service", new Object[0]) + "\n"
                    + ResManager.loadKDString("默认升序，如果在排序的内容后添加desc，则返回倒序结果", "ApiDocServiceQueryImpl_116", "bos-nocode-service", new Object[0]) + "\n"
                    + ResManager.loadKDString("多个排序条件时使用“,”进行分割", "ApiDocServiceQueryImpl_117", "bos-nocode-service", new Object[0])));

            // Also a HashMap, so the two demos have no fixed order.
            Map<String, String> demoMap = new HashMap<>();
            demoMap.put(ResManager.loadKDString("demo1（根据名称排序）", "ApiDocServiceQueryImpl_118", "bos-nocode-service", new Object[0]), "order_by=name");
            demoMap.put(ResManager.loadKDString("demo2（根据名称排序，再根据性别倒序排序）", "ApiDocServiceQueryImpl_119", "bos-nocode-service", new Object[0]), "order_by=name,gender desc");
            apiInfoNewDO.getPreviewInfos().add(new PreviewInfo(ResManager.loadKDString("示例数据提示", "ApiDocServiceQueryImpl_113", "bos-nocode-service", new Object[0]), JsonUtil.prettyPrint(demoMap)));
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("appendix_compare")) {
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("比较符", "ApiDocServiceQueryImpl_7", "bos-nocode-service", new Object[0]));
            // One ApiCodeDesc per map entry, key as code and value as description; row order
            // follows that map's iteration order.
            List<ApiCodeDesc> values = FilterVisitor.operatorsDesc.entrySet().stream().map(e -> new ApiCodeDesc(e.getKey(), e.getValue())).collect(Collectors.toList());
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), "", ApiDocFieldTypeEnum.nocodeentryfield.toString(), compareDesc, values));
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("appendix_error")) {
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("错误码", "ApiDocServiceQueryImpl_8", "bos-nocode-service", new Object[0]));
            List<ApiCodeDesc> values = new ArrayList<>();
            values.add(new ApiCodeDesc("0", ResManager.loadKDString("成功", "ApiDocServiceQueryImpl_120", "bos-nocode-service", new Object[0])));
            values.add(new ApiCodeDesc("500", ResManager.loadKDString("服务器异常", "ApiDocServiceQueryImpl_121", "bos-nocode-service", new Object[0])));
            values.add(new ApiCodeDesc("999", ResManager.loadKDString("请求异常", "ApiDocServiceQueryImpl_122", "bos-nocode-service", new Object[0])));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), "", ApiDocFieldTypeEnum.nocodeentryfield.toString(), errorCodeDesc, values));
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("appendix_picture")) {
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("图片", "ApiDocServiceQueryImpl_123", "bos-nocode-service", new Object[0]));
            List<RequestParamValue> values = new ArrayList<>();
            values.add(new RequestParamValue("name", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("图片名称", "ApiDocServiceQueryImpl_124", "bos-nocode-service", new Object[0])));
            values.add(new RequestParamValue("size", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "int", ResManager.loadKDString("图片大小", "ApiDocServiceQueryImpl_125", "bos-nocode-service", new Object[0])));
            values.add(new RequestParamValue("uid", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("唯一标识", "ApiDocServiceQueryImpl_126", "bos-nocode-service", new Object[0])));
            values.add(new RequestParamValue("url", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("苍穹文件服务器的图片相对地址", "ApiDocServiceQueryImpl_127", "bos-nocode-service", new Object[0])));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求参数", "ApiDocServiceQueryImpl_16", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), requestParams, values));
            rows.add(apiInfoNewDO.toMap());
        } else if(apiType.equals("appendix_attachment")) {
            ApiInfoNewDO apiInfoNewDO = new ApiInfoNewDO();
            apiInfoNewDO.setTitle(ResManager.loadKDString("附件", "ApiDocServiceQueryImpl_128", "bos-nocode-service", new Object[0]));
            List<RequestParamValue> values = new ArrayList<>();
            values.add(new RequestParamValue("attPkIdStr", ResManager.loadKDString("是", "ApiDocServiceQueryImpl_14", "bos-nocode-service", new Object[0]), "string", ResManager.loadKDString("附件内码", "ApiDocServiceQueryImpl_129", "bos-nocode-service", new Object[0])));
            apiInfoNewDO.getItems().add(new Item(ID.genStringId(), ResManager.loadKDString("请求参数", "ApiDocServiceQueryImpl_16", "bos-nocode-service", new Object[0]), ApiDocFieldTypeEnum.nocodeentryfield.toString(), requestParams, values));
            rows.add(apiInfoNewDO.toMap());
        }

        // Every section shares this one-page envelope, echoing the caller's page number and size.
        RestApiQueryResult result = new RestApiQueryResult();
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        // Set to 1 and marked as the last page whatever rows holds, including the empty case.
        result.setTotalCount(1);
        result.setLastPage(true);
        result.setRows(rows);
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        long endTime = System.currentTimeMillis();
        // Always reported as a success, with the timestamps taken at entry and exit.
        return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

    /**
     * Expiry for the auth sign token: two years from now in the server's default time zone, in
     * epoch milliseconds.
     */
    private long getExpiredTime() {
        // Adding years to local date-time keeps the same wall-clock time; from a start of 10:00
        // the expiry is 10:00 on the same calendar date two years later, converted with the zone
        // offset in force then.
        return LocalDateTime.now().plusYears(2L).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * The signing key comes from OpenApiAuthUtil.getOrCreateSC, which also creates it when none
     * exists.
     */
    private String getApiSecretKey() {
        return OpenApiAuthUtil.getOrCreateSC();
    }

    @NotNull
    private static String getFieldDesc(IDataEntityProperty property) {
        String val = "";
        // The first matching instanceof wins, so order matters wherever one class extends another;
        // the multi-select combo check is placed before ComboProp.
        if(property instanceof TextProp) {
            val = "string";
        } else if(property instanceof DecimalProp) {
            // Decimal fields are documented as double, while the samples in getFormFieldDemoData
            // render them as a string.
            val = "double";
        } else if(property instanceof NoCodeMulComboProp) {
            val = ResManager.loadKDString("string 存在多个时请使用英文逗号分隔", "ApiDocServiceQueryImpl_130", "bos-nocode-service", new Object[0]);
        } else if(property instanceof ComboProp) {
            val = "string";
        } else if(property instanceof NoCodeMulRefBillProp) {
            if("bos_user".equals(((NoCodeMulRefBillProp) property).getBillEntityNumber())) {
                val = ResManager.loadKDString("string 人员内码，存在多个时请使用英文逗号分隔", "ApiDocServiceQueryImpl_131", "bos-nocode-service", new Object[0]);
            } else if("bos_adminorg".equals(((NoCodeMulRefBillProp) property).getBillEntityNumber())) {
                val = ResManager.loadKDString("string 组织内码，存在多个时请使用英文逗号分隔", "ApiDocServiceQueryImpl_132", "bos-nocode-service", new Object[0]);
            } else {
                val = ResManager.loadKDString("string 表单记录内码，存在多个时请使用英文逗号分隔", "ApiDocServiceQueryImpl_133", "bos-nocode-service", new Object[0]);
            }
        } else if(property instanceof NoCodeRefBillProp) {
            if("bos_user".equals(((NoCodeRefBillProp) property).getBillEntityNumber())) {
                val = ResManager.loadKDString("string 人员内码", "ApiDocServiceQueryImpl_134", "bos-nocode-service", new Object[0]);
            } else if("bos_adminorg".equals(((NoCodeRefBillProp) property).getBillEntityNumber())) {
                val = ResManager.loadKDString("string 组织内码", "ApiDocServiceQueryImpl_135", "bos-nocode-service", new Object[0]);
            } else {
                val = ResManager.loadKDString("string 表单记录内码", "ApiDocServiceQueryImpl_136", "bos-nocode-service", new Object[0]);
            }
        } else if(property instanceof DateTimeProp) {
            // Date-times must be given in full in the fixed layout shown by the sample value.
            val = ResManager.loadKDString("string 需要按照“2024-05-11 15:35:55”的格式完整填入", "ApiDocServiceQueryImpl_137", "bos-nocode-service", new Object[0]);
        } else if(property instanceof PictureProp) {
            // Pictures and attachments are objects whose keys are listed in their appendix
            // sections.
            val = ResManager.loadKDString("object 图片所需的参数详见附录-图片", "ApiDocServiceQueryImpl_138", "bos-nocode-service", new Object[0]);
        } else if(property instanceof AttachmentProp) {
            val = ResManager.loadKDString("object 附件所需的参数详见附录-附件", "ApiDocServiceQueryImpl_139", "bos-nocode-service", new Object[0]);
        }
        return val;
    }

    /**
     * Returns the alias mapped to source, or an empty string when there is none or it is blank, so
     * display fields never show a placeholder id.
     */
    private String getAlias(String source, Map<String, String> source2Alias) {
        String formAlias = source2Alias.get(source);
        if(StringUtils.isNotBlank(formAlias)) {
            return formAlias;
        }
        return "";
    }

    /**
     * Falls back to the source itself when no non-blank alias exists: with {"f1":"price"} it
     * returns "price" for "f1" and "f2" for "f2".
     */
    private String getAliasOrSource(String source, Map<String, String> source2Alias) {
        String formAlias = source2Alias.get(source);
        if(StringUtils.isNotBlank(formAlias)) {
            return formAlias;
        }
        return source;
    }

    /**
     * Builds one sample record for a form: one entry per list column whose property type is
     * recognised, keyed by alias or number, then optionally id and triggerWf. Used in the query
     * success samples and the add and update body samples.
     */
    private Map<String, Object> getFormFieldDemoData(String formId, boolean includeId, Map<String, String> formAlias, boolean addTriggerWfParam) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        // Column order in the list configuration decides key order in the sample.
        List<Map<String, Object>> listItems = ListConfigUtils.getListItemConfig(formId);
        // LinkedHashMap keeps keys in column order so printed samples follow the form layout; two
        // columns resolving to the same key leave one entry, holding the later value.
        Map<String, Object> fieldValueMap = new LinkedHashMap<>(listItems.size());
        listItems.forEach(e -> {
            String number = (String) e.get("number");
            // The property is found by the original field number before number is replaced by its
            // alias, because the metadata knows fields only by number.
            IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, number);
            // From here number is the output key: for field "f1" with alias "price", the sample
            // entry reads "price".
            number = getAliasOrSource(number, formAlias);
            // Columns whose property is null or of an unlisted type are left out of the sample
            // entirely.
            if(property instanceof TextProp) {
                fieldValueMap.put(number, ResManager.loadKDString("文本", "ApiDocServiceQueryImpl_140", "bos-nocode-service", new Object[0]));
            } else if(property instanceof NoCodeMulComboProp) {
                fieldValueMap.put(number, ResManager.loadKDString("选项1,选项2", "ApiDocServiceQueryImpl_141", "bos-nocode-service", new Object[0]));
            } else if(property instanceof ComboProp) {
                fieldValueMap.put(number, ResManager.loadKDString("选项1", "ApiDocServiceQueryImpl_142", "bos-nocode-service", new Object[0]));
            } else if(property instanceof DecimalProp) {
                // Decimal samples are the string "111.11" rather than a number.
                fieldValueMap.put(number, "111.11");
            } else if(property instanceof RefBillProp) {
                if(((RefBillProp) property).getBillEntityId().equals("bos_user")) {
                    fieldValueMap.put(number,ResManager.loadKDString("人员内码", "ApiDocServiceQueryImpl_143", "bos-nocode-service", new Object[0]));
                } else if(((RefBillProp) property).getBillEntityId().equals("bos_adminorg")) {
                    fieldValueMap.put(number, ResManager.loadKDString("组织内码", "ApiDocServiceQueryImpl_144", "bos-nocode-service", new Object[0]));
                } else {
                    fieldValueMap.put(number, ResManager.loadKDString("表单记录内码", "ApiDocServiceQueryImpl_96", "bos-nocode-service", new Object[0]));
                }
            } else if(property instanceof NoCodeMulRefBillProp) {
                if(((NoCodeMulRefBillProp) property).getBillEntityId().equals("bos_user")) {
                    fieldValueMap.put(number,ResManager.loadKDString("人员内码", "ApiDocServiceQueryImpl_143", "bos-nocode-service", new Object[0]));
                } else if(((NoCodeMulRefBillProp) property).getBillEntityId().equals("bos_adminorg")) {
                    fieldValueMap.put(number, ResManager.loadKDString("组织内码", "ApiDocServiceQueryImpl_144", "bos-nocode-service", new Object[0]));
                } else {
                    fieldValueMap.put(number, ResManager.loadKDString("表单记录内码1,表单记录内码2", "ApiDocServiceQueryImpl_145", "bos-nocode-service", new Object[0]));
                }
            } else if(property instanceof DateTimeProp) {
                // A full date-time sample in the same layout that getFieldDesc asks for.
                fieldValueMap.put(number, "2024-05-11 15:35:55");
            } else if(property instanceof AttachmentProp) {
                List<Map<String, String>> attachmentList = new ArrayList<>();
                Map<String, String> itemMap = new HashMap<>();
                itemMap.put("id", ResManager.loadKDString("附件内码", "ApiDocServiceQueryImpl_129", "bos-nocode-service", new Object[0]));
                attachmentList.add(itemMap);
                fieldValueMap.put(number, attachmentList);
            } else if(property instanceof PictureProp) {
                List<Map<String, String>> pictureList = new ArrayList<>();
                Map<String, String> itemMap = new HashMap<>();
                itemMap.put("uid", ResManager.loadKDString("唯一标识", "ApiDocServiceQueryImpl_126", "bos-nocode-service", new Object[0]));
                itemMap.put("name", ResManager.loadKDString("图片名称", "ApiDocServiceQueryImpl_124", "bos-nocode-service", new Object[0]));
                itemMap.put("size", ResManager.loadKDString("图片大小", "ApiDocServiceQueryImpl_125", "bos-nocode-service", new Object[0]));
                itemMap.put("url", ResManager.loadKDString("苍穹文件服务器的图片相对地址", "ApiDocServiceQueryImpl_127", "bos-nocode-service", new Object[0]));
                pictureList.add(itemMap);
                fieldValueMap.put(number, pictureList);
            }
        });

        // Added after all field keys, so id sits last or second to last, and it replaces any field
        // entry that was itself keyed "id".
        if(includeId) {
            fieldValueMap.put("id", ResManager.loadKDString("表单记录内码", "ApiDocServiceQueryImpl_96", "bos-nocode-service", new Object[0]));
        }
        // Only the add and update body samples ask for this; the query response samples omit it.
        if(addTriggerWfParam) {
            fieldValueMap.put("triggerWf", ResManager.loadKDString("布尔类型，是否触发流程。默认为true，若没有视为触发流程", "ApiDocServiceQueryImpl_146", "bos-nocode-service", new Object[0]));
        }
        return fieldValueMap;
    }
}
