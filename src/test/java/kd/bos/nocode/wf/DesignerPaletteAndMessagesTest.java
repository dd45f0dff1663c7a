/*
 * Gets workflow services from ServiceFactory and checks two of them. The designer service's domain
 * model JSON must hold the palette categories in a fixed order, seven property groups, the notify
 * node's channel choices and a hidden category with the start node. The message service must page,
 * count and mark as read a user's messages together with their pending tasks, all saved directly
 * into the store. find is nested to step from a category to its element types and then to their
 * properties.
 */
package kd.bos.nocode.wf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.nocode.restapi.service.wf.NoCodeMessageService;
import kd.bos.nocode.restapi.service.wf.pojo.MessageInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The workflow designer's palette and a user's messages, through the service lookup.
 */
class DesignerPaletteAndMessagesTest {

    /** The item whose Id (or, for properties, PropertyName) is the id. */
    private static JSONObject find(JSONArray items, String id) {
        // Properties carry PropertyName rather than Id, so both are tried; orElseThrow makes a
        // missing item fail at once instead of giving a null further on.
        return items.stream().map(JSONObject.class::cast).filter(i -> id.equals(i.getString("Id"))
                || id.equals(i.getString("PropertyName"))).findFirst().orElseThrow();
    }

    @Test
    void paletteHasTheNodesByCategoryAndTheHiddenStartNode() {
        NoCodeWfDesignerService designer = (NoCodeWfDesignerService) ServiceFactory.getService(NoCodeWfDesignerService.class);
        JSONObject model = JSON.parseObject(designer.getWfDomainModel());
        JSONArray categories = model.getJSONArray("Categories");
        // List equality, so the category order is asserted as well as the set.
        assertEquals(List.of("billCategory", "taskCategory", "switchCategory", "sysCategory", "CategoryNoCodeHide"),
                categories.stream().map(c -> ((JSONObject) c).getString("Id")).collect(Collectors.toList()));
        assertEquals(7, model.getJSONArray("PropertyGroups").size());
        // Path taken: category sysCategory, its element type NoCodeNotifyTask, then that type's
        // property notifytype.
        JSONObject notifyType = find(find(find(categories, "sysCategory").getJSONArray("ElementTypes"), "NoCodeNotifyTask")
                .getJSONArray("Properties"), "notifytype");
        assertEquals(List.of("mc", "email"), notifyType.getJSONObject("Editor").getJSONArray("items").stream()
                .map(i -> ((JSONObject) i).getString("id")).collect(Collectors.toList()), "a disabled channel is left out");

        JSONObject hidden = find(categories, "CategoryNoCodeHide");
        assertFalse(hidden.getBooleanValue("Visible"));
        JSONObject start = find(hidden.getJSONArray("ElementTypes"), "StartSignalEvent");
        assertEquals(1, start.getIntValue("Icon"));
        JSONObject triggerMode = find(start.getJSONArray("Properties"), "triggerMode");
        // The Action is turned into a string and only checked for the two keys; nothing else in it
        // is asserted.
        String action = triggerMode.getJSONObject("Action").toJSONString();
        assertTrue(action.contains("fireKind") && action.contains("queryFormId"), action);
    }

    /**
     * keysAndValues alternates keys and values; an odd count throws at i + 1, and a key that is
     * not a String throws ClassCastException. Each call saves exactly one row.
     */
    private static void persist(String entity, Object... keysAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void pagesCountsAndMarksAUsersMessagesAndTasks() {
        // A freshly generated user id keeps rows saved by other tests out of the counts.
        long user = ID.genLongId();
        long now = System.currentTimeMillis();
        // The dates set the newest-first order: m3 (now), m2 (now - 1000), the pending task (now -
        // 2000), then m1 (now - 3000).
        persist("wf_message", "userid", user, "content", "m1", "createdate", new Date(now - 3000), "readstate", "unread");
        persist("wf_message", "userid", user, "content", "m2", "createdate", new Date(now - 1000), "readstate", "read");
        persist("wf_message", "userid", user, "content", "m3", "createdate", new Date(now), "readstate", "unread");
        persist("wf_task", "userid", user, "subject", "付款", "handleState", "toHandle", "procDefName", "报销",
                "category", "AuditTask", "createDate", new Date(now - 2000));
        // A handled task is expected not to appear as a message at all.
        persist("wf_task", "userid", user, "subject", "done", "handleState", "handled", "createDate", new Date(now));

        NoCodeMessageService messages = (NoCodeMessageService) ServiceFactory.getService(NoCodeMessageService.class);
        // Page 1 of size 3 gives m3, m2 and the pending task, whose content is built from its
        // procDefName and subject; page 2 holds only m1.
        List<MessageInfo> first = messages.getAllMessage(user, 1, 3);
        assertEquals(List.of("m3", "m2", "您有一条【报销】的审批任务待处理，任务主题：【付款】"),
                first.stream().map(MessageInfo::getContent).collect(Collectors.toList()));
        assertEquals(List.of("m1"), messages.getAllMessage(user, 2, 3).stream().map(MessageInfo::getContent).collect(Collectors.toList()));
        // Four items are counted: the three messages plus the pending task. Unread is 3: m1, m3
        // and the task.
        assertEquals(4, messages.countAllMessage(user));
        assertEquals(3, messages.countUnreadMessage(user));

        // setMessageReaded takes no user, so a request context for this user is set around the
        // call and removed in finally, keeping it from leaking into later code on this thread.
        RequestContext.create(user, 0L);
        try {
            messages.setMessageReaded(List.of(first.get(0).getId()));
        } finally {
            RequestContext.remove();
        }
        // first.get(0) is m3, so marking it read drops the unread count from 3 to 2.
        assertEquals(2, messages.countUnreadMessage(user));
    }
}
