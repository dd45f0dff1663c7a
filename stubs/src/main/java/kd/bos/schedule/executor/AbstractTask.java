/* Stand-in for the hosting platform: the task a job runs; it should end soon after it is stopped. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private String taskId;
    private volatile boolean stop;

    /** Does the work, as the user of the context, with the job's params. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Asks the task to end. */
    public void stop() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }
}
