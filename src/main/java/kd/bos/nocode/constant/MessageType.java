package kd.bos.nocode.constant;

/**
 * The kinds of workflow messages.
 */
public final class MessageType {
    /** A message of a notify node. */
    public static final String WF_MESSAGE_NODE = "wfMessageNode";
    /** A task the user has to handle. */
    public static final String WF_TO_HANDLED_TASK = "wfToHandleTask";

    private MessageType() {
    }
}
