/*
 * Builds one page of a user's workflow messages by merging two sources: notification-node messages
 * from the message center and to-handle tasks from the workflow service. Both sources are queried
 * in parallel on a shared executor, each from its first record. Each record is mapped to a
 * MessageInfo, and the combined list is sorted newest first and cut into pages in memory. The
 * count methods add the totals of the same two sources, and read marking goes only through the
 * message center for the current user.
 */
package kd.bos.nocode.restapi.service.wf.impl;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.MessageType;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.service.wf.NoCodeMessageService;
import kd.bos.nocode.restapi.service.wf.pojo.MessageInfo;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.api.MessageRequestInfo;

import com.google.common.collect.Lists;

public class NoCodeMessageServiceImpl implements NoCodeMessageService {

    private static final Log logger = LogFactory.getLog(NoCodeMessageServiceImpl.class);

    /**
     * Both fetch tasks of every getAllMessage call run on this one static pool, so concurrent
     * requests compete for its threads.
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("NoCodeMessageServiceImpl-Thread",
        2, 4);

    private String getMsgFmt() {
        return "您有一条【%s】的%s待处理";
    }

    @Override
    public List<MessageInfo> getAllMessage(long userId, int pageNo, int pageSize) {
        logger.debug(ResManager.loadKDString("分页查询消息, userId=%s, pageNo=%s, pageSize=%s", "NoCodeMessageServiceImpl_1", "BOS_NOCODE", userId, pageNo, pageSize));
        //并发处理查询消息
        CompletableFuture<List<MessageInfo>> allMessageInfosFuture = getAllMessageInfosAsync(userId, pageNo, pageSize);
        //这里如果并发体系真的能打住才有意义，如果没打住，等同于扩大timeout时间？
        List<MessageInfo> allMessage = allMessageInfosFuture.join();
        //把集合分页，每lists@pageSizes个一组，每页查看一个@pageNo
        List<List<MessageInfo>> lists = Lists.partition(allMessage, pageSize);
        // Starts as an empty list, so a pageNo past the last page returns no messages instead of
        // failing.
        List<MessageInfo> page = new ArrayList<>(pageSize);
        // Example: pageNo=2, pageSize=10 asks each source for 20 records, so up to 40 are merged;
        // partition gives 4 groups of 10 and index 1 returns entries 11 to 20. pageNo must be at
        // least 1, and pageSize must be positive because Guava's partition rejects sizes of zero
        // or less.
        int index = pageNo - 1;
        if (index < lists.size()) {
            page = lists.get(index);
        }
        return page;
    }

    /**
     * 异步获取所有消息（所有消息源的结果合并）
     *
     * @param userId
     * @param pageNo
     * @param pageSize
     * @return
     */
    private CompletableFuture<List<MessageInfo>> getAllMessageInfosAsync(long userId, int pageNo, int pageSize) {
        //执行两个并发任务，任务结果进行处理
        return getMessageNodeInfoAsync(userId, pageNo, pageSize)
            //合并并发执行两个任务的结果集。第一个任务消息源-通知节点消息，第二个任务消息源-待处理任务
            .thenCombine(getToHandleTaskMessageAsync(userId, pageNo, pageSize), (messageNodeInfos, toHandleTaskMessageInfos) -> {
                // thenCombine runs this only after both fetches finish. If either fetch fails, the
                // combined future fails and join in getAllMessage throws a CompletionException.
                List<MessageInfo> allMessage = new ArrayList<>(messageNodeInfos.size() + toHandleTaskMessageInfos.size());
                allMessage.addAll(messageNodeInfos);
                allMessage.addAll(toHandleTaskMessageInfos);
                // 多个集合混合排序，按照createtime倒序排列
                allMessage.sort(Comparator.comparing(MessageInfo::getCreateDate).reversed());
                return allMessage;
            });
    }

    private CompletableFuture<List<MessageInfo>> getToHandleTaskMessageAsync(long userId, int pageNo, int pageSize) {
        return CompletableFuture.supplyAsync(() -> {
            Instant start = Instant.now();
            // Every page re-reads from record 0 up to pageNo*pageSize, because paging happens only
            // after the merge. Deeper pages therefore fetch more rows.
            int limit = pageNo * pageSize;
            DynamicObjectCollection tasks = NoCodeWorkflowServiceHelper.getNoCodeFlowToHandleTasksByUserId(0, limit, String.valueOf(userId));
            logger.debug("getToHandleTaskMessageAsync cost: {} ms", Duration.between(start, Instant.now()).toMillis());
            return tasks.stream().map(this::wrapTask2Message).collect(Collectors.toList());
        }, executorService);
    }

    /**
     * 获取通知节点的数据
     *
     * @param userId
     * @param pageNo
     * @param pageSize
     * @return
     */
    private CompletableFuture<List<MessageInfo>> getMessageNodeInfoAsync(long userId, int pageNo, int pageSize) {
        return CompletableFuture.supplyAsync(() -> {
            Instant start = Instant.now();
            MessageRequestInfo messageRequestInfo = new MessageRequestInfo();
            messageRequestInfo.setUserId(userId);
            messageRequestInfo.setStart(0);
            // Same limit as the task query, so both sources contribute equally to the merged list
            // before it is cut into pages.
            int limit = pageNo * pageSize;
            messageRequestInfo.setLimit(limit);
            List<Map<String, Object>> nodeMessageList = MessageCenterServiceHelper.getNoCodeFlowMessageData(messageRequestInfo);
            logger.debug("getMessageNodeInfo cost: {} ms", Duration.between(start, Instant.now()).toMillis());
            return nodeMessageList.stream().map(this::nodeMessage2MessageInfo).collect(Collectors.toList());
        }, executorService);
    }

    private MessageInfo nodeMessage2MessageInfo(Map<String, Object> nodeMessage) {
        MessageInfo messageInfo = new MessageInfo();
        // String.valueOf turns numeric ids into text. A missing id becomes the text "null".
        messageInfo.setId(String.valueOf(nodeMessage.get("id")));
        messageInfo.setContent((String) nodeMessage.get("content"));
        messageInfo.setCreateDate((Date) nodeMessage.get("createdate"));
        messageInfo.setType(MessageType.WF_MESSAGE_NODE);
        messageInfo.setSource("流程中心");
        messageInfo.setReadState((String) nodeMessage.get("readstate"));
        messageInfo.setEntityNumber((String) nodeMessage.get("entitynumber"));
        messageInfo.setBusinessKey((String) nodeMessage.get("businesskey"));
        return messageInfo;
    }

    /**
     * 包装待办任务到消息
     *
     * @param task
     * @return
     */
    private MessageInfo wrapTask2Message(DynamicObject task) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setId(String.valueOf(task.getLong("id")));
        String subject = task.getString("subject");
        task.getString("handleState");
        String procDefName = task.getString("procDefName");
        String taskTypeDesc = WfProcessUtils.getToHandleTaskTypeDesc(task.getString("category"));
        // With procDefName P and type description D, this yields "您有一条【P】的D待处理". A non-empty
        // subject S then appends "，任务主题：【S】".
        String content = String.format(getMsgFmt(), procDefName, taskTypeDesc);
        // 如果任务主题不为空，则把主题也一起拼接
        if (StringUtils.isNotEmpty(subject)) {
            content += "，任务主题：" + "【" + subject + "】";
        }
        messageInfo.setContent(content);
        messageInfo.setCreateDate(task.getDate("createDate"));
        messageInfo.setType(MessageType.WF_TO_HANDLED_TASK);
        messageInfo.setSource("流程中心");
        // To-handle tasks are always reported as unread, which matches countUnreadMessage adding
        // the full to-handle count.
        messageInfo.setReadState("unread");
        messageInfo.setEntityNumber(task.getString("entitynumber"));
        messageInfo.setBusinessKey(task.getString("businessKey"));
        //=====流程三个编号
        messageInfo.setProcInstId(task.getString("procInstId"));
        messageInfo.setProcDefId(task.getString("procDefId"));
        messageInfo.setProcDefId(task.getString("procDefId"));
        messageInfo.setNodeBusinessKey(task.getString("nodeBusinessKey"));
        messageInfo.setNodeEntityNumber(task.getString("nodeEntityNumber"));
        messageInfo.setActivityId(task.getString("activityId"));
        // Must come after setEntityNumber, because the app id is looked up from the entity number
        // already stored on messageInfo.
        messageInfo.setAppId(FormMetaUtil.getAppIdByFormId(messageInfo.getEntityNumber()));
        return messageInfo;
    }

    /**
     * 统计所有消息
     */
    @Override
    public long countAllMessage(long userId) {
        Long messageCount = MessageCenterServiceHelper.getNoCodeFlowMessageCount(String.valueOf(userId));
        Long toHandleTaskCount = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(String.valueOf(userId), "toHandle");
        // Both counts are boxed Longs and are unboxed for the sum.
        return messageCount + toHandleTaskCount;
    }

    /**
     * 统计未读消息
     */
    @Override
    public long countUnreadMessage(long userId) {
        Long unReadMessageCount = MessageCenterServiceHelper.getNoCodeFlowUnReadMessageCount(String.valueOf(userId));
        Long toHandleTaskCount = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(String.valueOf(userId), "toHandle");
        return unReadMessageCount + toHandleTaskCount;
    }

    @Override
    public void setMessageReaded(List<String> msgIds) {
        // Each id is parsed with Long.parseLong, so a non-numeric id throws and stops the loop.
        // Ids before it have already been marked read.
        for (String msgIdStr : msgIds) {
            long msgId = Long.parseLong(msgIdStr);
            List<Long> userIdList = Lists.newArrayList(RequestContext.get().getCurrUserId());
            MessageCenterServiceHelper.setMsgReadState(msgId, userIdList);
        }
    }
}
