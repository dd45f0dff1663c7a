package kd.bos.nocode.restapi.service.wf;

import java.util.List;

import kd.bos.nocode.restapi.service.wf.pojo.MessageInfo;

/**
 * A user's workflow messages: the messages of notify nodes and the tasks he has to handle.
 */
public interface NoCodeMessageService {
    /** Page pageNo (from 1) of pageSize messages and tasks, newest first. */
    List<MessageInfo> getAllMessage(long userId, int pageNo, int pageSize);

    long countAllMessage(long userId);

    long countUnreadMessage(long userId);

    /** Marks the current user's messages read. */
    void setMessageReaded(List<String> msgIds);
}
