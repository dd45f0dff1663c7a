/* Stand-in for the hosting platform: the workflow service: process models (wf_model) and templates (wf_template) in the store. */
package kd.bos.servicehelper.workflow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessTemplate;
import java.util.Date;

/**
 * A model is designed on a form (formid) and runs on it once published (entitynumber). Templates are copies
 * of models kept with a template app; copying replaces the form and role ids the design names.
 */
public final class NoCodeWorkflowServiceHelper {
    private static final String MODEL = "wf_model";
    private static final String TEMPLATE = "wf_template";
    private static final String DISCARDED = "discarded";

    private NoCodeWorkflowServiceHelper() {
    }

    private static ProcessModel toModel(DynamicObject row) {
        ProcessModel model = new ProcessModel();
        model.setId(row.getLong("id"));
        model.setAppId(row.getString("appid"));
        model.setType(row.getString("type"));
        model.setName(LocaleString.fromMap(row.getLocaleString("name")));
        model.setFormId(row.getString("formid"));
        model.setEntityNumber(row.getString("entitynumber"));
        model.setData(row.getString("data"));
        model.setNumber(row.getString("number"));
        model.setDescription(LocaleString.fromMap(row.getLocaleString("description")));
        model.setOrgId(row.getLong("orgid"));
        model.setCloudId(row.getString("cloudid"));
        return model;
    }

    /** The models of the type in the app that are not discarded. */
    public static List<ProcessModel> getAllProcesses(String type, String appId) {
        QFilter filter = new QFilter("type", "=", type).and(new QFilter("appid", "=", appId));
        return Arrays.stream(BusinessDataServiceHelper.load(MODEL, "id", new QFilter[]{filter}, "id"))
                .filter(r -> !DISCARDED.equals(r.getString("status")))
                .map(NoCodeWorkflowServiceHelper::toModel).collect(Collectors.toList());
    }

    public static ProcessModel getProcess(Long id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, MODEL);
        return row == null ? null : toModel(row);
    }

    /** Stores a model (a new one when it has no id; the id is set on it and returned). */
    public static Long saveProcess(ProcessModel model) {
        DynamicObject row = model.getId() == null ? null : BusinessDataServiceHelper.loadSingle(model.getId(), MODEL);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(MODEL);
            row.set("id", model.getId() == null ? ID.genLongId() : model.getId());
            row.set("status", "unpublished");
        }
        row.set("appid", model.getAppId());
        row.set("type", model.getType() == null ? "NoCodeFlow" : model.getType());
        row.set("name", model.getName());
        row.set("formid", model.getFormId());
        row.set("entitynumber", model.getEntityNumber());
        row.set("data", model.getData());
        row.set("number", model.getNumber());
        row.set("description", model.getDescription());
        row.set("orgid", model.getOrgId());
        row.set("cloudid", model.getCloudId());
        SaveServiceHelper.save(new DynamicObject[]{row});
        model.setId(row.getLong("id"));
        return model.getId();
    }

    /** Publishes a model: it then runs on the form it is designed on. */
    public static void publishProcess(Long id, Map<String, Object> options) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, MODEL);
        if (row == null) {
            throw new IllegalArgumentException("流程不存在：" + id);
        }
        row.set("entitynumber", row.getString("formid"));
        row.set("status", "published");
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Discards models: deleted with delete, else kept as discarded. */
    public static void discardProcesses(List<Long> ids, boolean delete, boolean force) {
        if (delete) {
            DeleteServiceHelper.delete(MODEL, new QFilter[]{new QFilter("id", "in", ids)});
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(MODEL, "id", new QFilter[]{new QFilter("id", "in", ids)});
        Arrays.stream(rows).forEach(r -> {
            r.set("status", DISCARDED);
            r.set("entitynumber", "");
        });
        SaveServiceHelper.save(rows);
    }

    private static String replaceIds(String text, Map<String, String> formMap, Map<String, String> roleMap) {
        String ret = text == null ? "" : text;
        for (Map<String, String> map : Arrays.asList(formMap, roleMap)) {
            if (map != null) {
                for (Map.Entry<String, String> e : map.entrySet()) {
                    ret = ret.replace(e.getKey(), e.getValue());
                }
            }
        }
        return ret;
    }

    private static ProcessTemplate toTemplate(DynamicObject row) {
        ProcessTemplate t = new ProcessTemplate();
        t.setId(row.getLong("id"));
        t.setAppId(row.getString("appid"));
        t.setName(LocaleString.fromMap(row.getLocaleString("name")));
        t.setFormId(row.getString("formid"));
        t.setData(row.getString("data"));
        return t;
    }

    private static List<ProcessTemplate> templates(QFilter filter) {
        return Arrays.stream(BusinessDataServiceHelper.load(TEMPLATE, "id", new QFilter[]{filter}, "id"))
                .map(NoCodeWorkflowServiceHelper::toTemplate).collect(Collectors.toList());
    }

    public static List<ProcessTemplate> getProcessTemplatesByAppId(String appId) {
        return templates(new QFilter("appid", "=", appId));
    }

    /** Keeps the models as templates of the (template) app, with form and role ids replaced; model id to template id. */
    public static Map<Long, Long> saveProcessesAsTemplates(String appId, List<Long> modelIds, Map<String, String> formMap, Map<String, String> roleMap) {
        Map<Long, Long> ret = new LinkedHashMap<>();
        for (Long modelId : modelIds) {
            ProcessModel model = getProcess(modelId);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(TEMPLATE);
            row.set("id", ID.genLongId());
            row.set("appid", appId);
            row.set("name", model.getName());
            row.set("formid", formMap.getOrDefault(model.getFormId(), model.getFormId()));
            row.set("data", replaceIds(model.getData(), formMap, roleMap));
            SaveServiceHelper.save(new DynamicObject[]{row});
            ret.put(modelId, row.getLong("id"));
        }
        return ret;
    }

    /** Makes unpublished models of the app from templates, with form and role ids replaced; template id to model id. */
    public static Map<Long, Long> createProcessesByTemplates(String appId, List<Long> templateIds, Map<String, String> formMap, Map<String, String> roleMap) {
        Map<Long, Long> ret = new LinkedHashMap<>();
        for (ProcessTemplate t : templates(new QFilter("id", "in", templateIds))) {
            ProcessModel model = new ProcessModel();
            model.setAppId(appId);
            model.setType("NoCodeFlow");
            model.setName(t.getName());
            model.setFormId(formMap.getOrDefault(t.getFormId(), t.getFormId()));
            model.setData(replaceIds(t.getData(), formMap, roleMap));
            saveProcess(model);
            ret.put(t.getId(), model.getId());
        }
        return ret;
    }

    /** The model as an exported file's content (JSON). */
    public static String getExportedProcessFileContent(Long id) {
        return JSON.toJSONString(getProcess(id));
    }

    public static Map<String, Object> importProcessFileContent(String content) {
        return importProcessFileContent(content, false);
    }

    /** Stores a model from an exported file's content: {success, modelId | message}; asNew gives it a fresh id when its id is taken. */
    public static Map<String, Object> importProcessFileContent(String content, boolean asNew) {
        Map<String, Object> result = new HashMap<>();
        try {
            ProcessModel model = JSON.parseObject(content, ProcessModel.class);
            if (asNew && model.getId() != null && getProcess(model.getId()) != null) {
                model.setId(null);
            }
            model.setEntityNumber(null);
            saveProcess(model);
            result.put("success", true);
            result.put("modelId", model.getId());
        } catch (JSONException | IllegalArgumentException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * Offers a record to the processes of its form that start on the given trigger mode (a new or a
     * changed record); the stand-in records the trigger for them.
     */
    public static void tryTriggerProcessByTriggerMode(String entityNumber, String businessKey, String triggerMode) {
        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("wf_nocode_trigger");
        trigger.set("entitynumber", entityNumber);
        trigger.set("businesskey", businessKey);
        trigger.set("triggermode", triggerMode);
        trigger.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{trigger});
    }

    /** The node types the designer of processes of the type offers (workflow/{type}-nodes.json). */
    public static List<ProcessNode> getProcessNodes(String type) {
        try (InputStream in = NoCodeWorkflowServiceHelper.class.getClassLoader().getResourceAsStream("workflow/" + type + "-nodes.json")) {
            return in == null ? new ArrayList<>() : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), ProcessNode.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A blank design of a process of the type: {key: a new process number, type, childShapes: []}. */
    public static String createBlankProcessResource(String type, Map<String, Object> options) {
        Map<String, Object> resource = new LinkedHashMap<>();
        resource.put("key", "Proc_" + ID.genLongId());
        resource.put("type", type);
        resource.put("childShapes", new ArrayList<>());
        return JSON.toJSONString(resource);
    }

    /**
     * Starts a run of the process model on a record (businessKey; none for a timed process): the
     * stand-in records the run in wf_procinst.
     *
     * @throws IllegalArgumentException when the model does not exist
     */
    public static void tryTriggerProcess(Long modelId, String businessKey, String triggerMode) {
        ProcessModel model = getProcess(modelId);
        if (model == null) {
            throw new IllegalArgumentException("流程不存在：" + modelId);
        }
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("wf_procinst");
        run.set("id", ID.genLongId());
        run.set("modelid", modelId);
        run.set("entitynumber", model.getEntityNumber() == null || model.getEntityNumber().isEmpty() ? model.getFormId() : model.getEntityNumber());
        run.set("businesskey", businessKey);
        run.set("triggermode", triggerMode);
        SaveServiceHelper.save(new DynamicObject[]{run});
    }

    private static QFilter tasksOf(String userId, String handleState) {
        return new QFilter("userid", "=", Long.parseLong(userId)).and(new QFilter("handleState", "=", handleState));
    }

    /** The user's tasks to handle (wf_task), newest first, from start, at most limit. */
    public static DynamicObjectCollection getNoCodeFlowToHandleTasksByUserId(int start, int limit, String userId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("wf_task", "id,subject,handleState,procDefName,category,"
                + "createDate,entitynumber,businessKey,procInstId,procDefId,nodeBusinessKey,nodeEntityNumber,activityId",
                new QFilter[]{tasksOf(userId, "toHandle")}, "createDate desc", start + limit);
        rows.subList(0, Math.min(start, rows.size())).clear();
        return rows;
    }

    /** The count of the user's tasks in the handle state (toHandle ...). */
    public static Long getNoCodeFlowTaskCountByType(String userId, String type) {
        return (long) QueryServiceHelper.query("wf_task", "id", new QFilter[]{tasksOf(userId, type)}).size();
    }
}
