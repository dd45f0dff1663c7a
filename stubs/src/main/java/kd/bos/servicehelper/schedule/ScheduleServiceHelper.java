/* Stand-in for the hosting platform: the scheduler: each dispatched job runs its task at once on its own daemon thread; its tasks are kept after they end. */
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class ScheduleServiceHelper {
    private static final Log log = LogFactory.getLog(ScheduleServiceHelper.class);
    private static final Map<String, AbstractTask> TASKS = new ConcurrentHashMap<>();

    private ScheduleServiceHelper() {
    }

    /** Starts the job's task as the job's user (in the caller's org) and returns the task's id. */
    public static String dispatch(JobInfo job) {
        String taskId = ID.genStringId();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("task class: " + job.getTaskClassname(), e);
        }
        task.setTaskId(taskId);
        long orgId = RequestContext.get().getOrgId();
        TASKS.put(taskId, task);
        Thread thread = new Thread(() -> {
            RequestContext context = RequestContext.create(job.getRunByUserId(), orgId);
            try {
                task.execute(context, job.getParams());
            } catch (RuntimeException e) {
                log.error(job.getName(), e);
            } finally {
                RequestContext.remove();
            }
        }, "schedule-" + taskId);
        thread.setDaemon(true);
        thread.start();
        return taskId;
    }

    /**
     * The task dispatched under that id, running or ended (as the platform keeps its task records), else null.
     * A task may end the moment it is asked to stop by other means (an import's cancel flag), so a stop
     * that follows must still find it.
     */
    public static AbstractTask getTask(String taskId) {
        return TASKS.get(taskId);
    }
}
