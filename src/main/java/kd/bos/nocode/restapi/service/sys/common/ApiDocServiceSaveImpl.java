/*
 * Saves API documentation aliases for requests whose path ends in "/api_doc" or has "/api_doc/" in
 * it, choosing the work by the "type" query parameter. For "formInfo", each submitted map of
 * source-to-alias entries is saved for the form, either merged with the stored rows or generated
 * in bulk from list column names. For "wfInfo", each map replaces the stored aliases of a workflow
 * model. Both paths check the entry keyed by the form or model id, which is stored with type "1",
 * against other forms or models. That check runs before all rows for the id are deleted and the
 * new set is saved.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang3.StringUtils;

public class ApiDocServiceSaveImpl implements SaveRestApiService {

    /**
     * "/api_doc" must be followed by "/" or the end of the path, so "/a/api_doc/x" matches but
     * "/a/api_docs" does not.
     */
    private final static String REGEX = "/api_doc(/.*)?$";

    private final static Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        // The elapsed milliseconds are returned in the success result.
        long startTime = System.currentTimeMillis();

        String apiType = param.getRequest().getHttpQueryString().get("type");
        // A missing or other type value saves nothing, and a success result is still returned.
        if ("formInfo".equals(apiType)) {
            List<Map<String, Object>> dataList = param.getDataList();
            for (Map<String, Object> data : dataList) {
                // A present value that is not a Boolean fails this cast with a ClassCastException.
                Boolean batchAlias = (Boolean) data.get("batchAlias");
                String formId = param.getRequest().getHttpQueryString().get("formId");
                // In batch mode the other entries of the submitted map are ignored.
                if (batchAlias != null && batchAlias) {
                    batchAlias(formId);
                } else {
                    // Stored aliases are merged in first because saveAliasMap deletes every row of
                    // the form, so aliases left out of the request would otherwise be lost.
                    data = rebuildData(data, formId);
                    saveAliasMap(data, formId);
                }
            }
        } else if ("wfInfo".equals(apiType)) {
            List<Map<String, Object>> dataList = param.getDataList();
            for (Map<String, Object> data : dataList) {
                String wfModelId = param.getRequest().getHttpQueryString().get("wfModelId");
                // The duplicate check runs before the delete, so a conflict leaves the stored rows
                // untouched.
                checkWfDuplicate(wfModelId, data);
                // Unlike the form path, nothing is merged here, so sources missing from the
                // submitted map lose their aliases.
                DeleteServiceHelper.delete("bos_nc_wfinfo_alias", new QFilter("modelid", "=", wfModelId).toArray());
                SaveServiceHelper.save(data.entrySet().stream().map(e -> {
                    DynamicObject bosNcWfinfoAlias = BusinessDataServiceHelper.newDynamicObject("bos_nc_wfinfo_alias");
                    bosNcWfinfoAlias.set("modelid", wfModelId);
                    bosNcWfinfoAlias.set("source", e.getKey());
                    bosNcWfinfoAlias.set("alias", e.getValue());
                    // Only the entry whose key equals the model id is marked type "1", as the
                    // model's own alias, and the duplicate checks rely on that marker.
                    bosNcWfinfoAlias.set("type", wfModelId.equals(e.getKey()) ? "1" : "0");
                    return bosNcWfinfoAlias;
                }).toArray(DynamicObject[]::new));
            }
        }
        return RestApiServiceData.ofTrue(new RestApiResponse(), System.currentTimeMillis() - startTime);
    }

    /**
     * 补充数据
     */
    private Map<String, Object> rebuildData(Map<String, Object> data, String formId) {
        DynamicObject[] existObjArr = BusinessDataServiceHelper.load("bos_nc_forminfo_alias", "entityNumber,source,alias,type", new QFilter("entityNumber", "=", formId).toArray());
        Map<String, Object> existDataMap = Arrays.stream(existObjArr).collect(Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));
        // A submitted entry overrides the stored alias with the same source key.
        existDataMap.putAll(data);
        return existDataMap;
    }

    /**
     * 保存数据
     */
    private void saveAliasMap(Map<String, Object> data, String formId) {
        checkFormDuplicate(formId, data);
        DeleteServiceHelper.delete("bos_nc_forminfo_alias", new QFilter("entityNumber", "=", formId).toArray());
        SaveServiceHelper.save(data.entrySet().stream().map(e -> {
            DynamicObject bosNcForminfoAlias = BusinessDataServiceHelper.newDynamicObject("bos_nc_forminfo_alias");
            bosNcForminfoAlias.set("entityNumber", formId);
            bosNcForminfoAlias.set("source", e.getKey());
            bosNcForminfoAlias.set("alias", e.getValue());
            bosNcForminfoAlias.set("type", formId.equals(e.getKey()) ? "1" : "0");
            return bosNcForminfoAlias;
        }).toArray(DynamicObject[]::new));
    }

    private void batchAlias(String formId) {
        DynamicObjectCollection aliasObjs = QueryServiceHelper.query("bos_nc_forminfo_alias", "source,alias", new QFilter("entityNumber", "=", formId).toArray());
        // Blank stored aliases are left out, so those columns get a generated alias.
        Map<String, String> existedAliasMap = aliasObjs.stream().filter(e -> StringUtils.isNotBlank(e.getString("alias"))).collect(Collectors.toMap(e -> e.getString("source"), e -> e.getString("alias")));

        List<Map<String, Object>> listItemConfig = ListConfigUtils.getListItemConfig(formId);
        Map<String, Integer> aliasCountMap = new HashMap<>();
        // Each list column without a stored alias gets one from convertToFirstLetters, cut to 48
        // characters before counting. Repeats get a counter suffix: three columns giving "KHMC"
        // become "KHMC", "KHMC1" and "KHMC2".
        Map<String, Object> aliasMap = listItemConfig.stream().map(e -> {
            String number = (String) e.get("number");
            if (existedAliasMap.containsKey(number)) {
                return null;
            }
            String name = (String) e.get("name");
            String alias = convertToFirstLetters(name, number); //首字母拼音
            if (alias.length() > 48) alias = alias.substring(0, 48);
            Integer count = aliasCountMap.getOrDefault(alias, 0);
            // The 101st column producing the same base alias aborts the whole batch.
            if (count >= 100) {
                throw new RestApiException(ResManager.loadKDString("批量生产的内容别名超过了100个重复的，请检查", "ApiDocServiceSaveImpl_0", "bos-nocode-service"));
            }
            aliasCountMap.put(alias, count + 1);
            alias = count == 0 ? alias : alias + count;
            return new Tuple(number, alias);
        }).filter(Objects::nonNull).collect(Collectors.toMap(e -> (String) e.item1, e -> (String) e.item2));
        // The kept stored aliases are added back because saveAliasMap replaces every row of the
        // form.
        aliasMap.putAll(existedAliasMap);
        saveAliasMap(aliasMap, formId);
    }

    private void checkWfDuplicate(String wfModelId, Map<String, Object> data) {
        // Only the model's own alias, stored under the model id key, is checked across models, and
        // only when it is non-empty.
        String wfAlias = (String) data.get(wfModelId);
        if (StringUtils.isNotEmpty(wfAlias)) {
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_wfinfo_alias", "alias", new QFilter("type", "=", "1").and(new QFilter("modelId", "!=", wfModelId)).toArray());
            Set<String> alias = Arrays.stream(loaded).map(e -> e.getString("alias")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            if (alias.contains(wfAlias)) {
                throw new RestApiException(ResManager.loadKDString("流程别名重复了", "ApiDocServiceSaveImpl_1", "bos-nocode-service"));
            }
        }
    }

    /**
     * This check is the only one that compares field aliases within a single form.
     */
    private void checkFormDuplicate(String formId, Map<String, Object> data) {
        String formAlias = (String) data.get(formId);
        if (StringUtils.isNotEmpty(formAlias)) {
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bos_nc_forminfo_alias", "alias", new QFilter("type", "=", "1").and(new QFilter("entityNumber", "!=", formId)).toArray());
            Set<String> alias = Arrays.stream(loaded).map(e -> e.getString("alias")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            if (alias.contains(formAlias)) {
                throw new RestApiException(ResManager.loadKDString("该别名已存在", "ApiDocServiceSaveImpl_2", "bos-nocode-service"));
            }
        }
        // Field aliases, meaning every entry except the form's own, must be unique among
        // themselves; blank values are ignored. For example {a:"X", b:"X"} gives a list of 2 but a
        // set of 1, so it throws.
        List<String> list = data.entrySet().stream().filter(e -> !e.getKey().equals(formId)).map(e -> (String) e.getValue()).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        Set<String> set = Sets.newHashSet(list);
        if (list.size() != set.size()) {
            throw new RestApiException(ResManager.loadKDString("该别名已存在", "ApiDocServiceSaveImpl_2", "bos-nocode-service"));
        }
    }

    /**
     * Builds an alias from the pinyin initials of a display name, falling back to the column
     * number when no usable character remains.
     */
    public static String convertToFirstLetters(String chineseString, String number) {
        // Keeps only ASCII letters, digits, underscore and characters in the CJK range 4E00–9FA5,
        // so "客户 名称!" becomes "客户名称".
        chineseString = chineseString.replaceAll("[^A-Za-z0-9_\\u4e00-\\u9fa5]", "");
        if (StringUtils.isEmpty(chineseString)) {
            return number;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : chineseString.toCharArray()) {
            String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyinArray != null) {
                // The first reading of a Han character is used, and its first letter is
                // uppercased, so "客户名称" yields "KHMC".
                String pinyin = pinyinArray[0];
                if (!pinyin.isEmpty()) {
                    sb.append(pinyin.toUpperCase().charAt(0));
                }
            } else {
                // 如果不是汉字，直接拼接原字符
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }
}
