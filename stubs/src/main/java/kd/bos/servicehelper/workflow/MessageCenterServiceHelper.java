/* Stand-in for the hosting platform: the message centre: channels (msg_channel) and users' workflow messages (wf_message). */
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.MessageRequestInfo;

public final class MessageCenterServiceHelper {
    private static final String MESSAGE = "wf_message";

    private MessageCenterServiceHelper() {
    }

    /** The enabled channels: number to name. */
    public static Map<String, Object> getEnableChannel() {
        Map<String, Object> ret = new LinkedHashMap<>();
        QueryServiceHelper.query("msg_channel", "number,name", new QFilter[]{new QFilter("enable", "=", true)})
                .forEach(c -> ret.put(c.getString("number"), c.getString("name")));
        return ret;
    }

    /** A page of the user's messages, newest first: {id, content, createdate, readstate, entitynumber, businesskey}. */
    public static List<Map<String, Object>> getNoCodeFlowMessageData(MessageRequestInfo request) {
        List<DynamicObject> rows = QueryServiceHelper.query(MESSAGE, "id,content,createdate,readstate,entitynumber,businesskey",
                new QFilter[]{new QFilter("userid", "=", request.getUserId())}, "createdate desc", request.getStart() + request.getLimit());
        return rows.stream().skip(request.getStart()).map(r -> {
            Map<String, Object> map = new LinkedHashMap<>();
            r.getDataEntityType().getProperties().forEach(p -> map.put(p.getName(), r.get(p)));
            return map;
        }).collect(Collectors.toList());
    }

    public static Long getNoCodeFlowMessageCount(String userId) {
        return (long) QueryServiceHelper.query(MESSAGE, "id", new QFilter[]{new QFilter("userid", "=", Long.parseLong(userId))}).size();
    }

    public static Long getNoCodeFlowUnReadMessageCount(String userId) {
        QFilter unread = new QFilter("userid", "=", Long.parseLong(userId)).and(new QFilter("readstate", "=", "unread"));
        return (long) QueryServiceHelper.query(MESSAGE, "id", new QFilter[]{unread}).size();
    }

    /** Marks the message read when it is one of the users'. */
    public static void setMsgReadState(long msgId, List<Long> userIds) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(MESSAGE, "readstate",
                new QFilter[]{new QFilter("id", "=", msgId), new QFilter("userid", "in", userIds)});
        for (DynamicObject row : rows) {
            row.set("readstate", "read");
        }
        SaveServiceHelper.save(rows);
    }
}
