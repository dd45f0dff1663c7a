/* Stand-in for the hosting platform: control of running jobs. */
package kd.bos.schedule.form;

import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public final class TaskClientProxy {
    private TaskClientProxy() {
    }

    /** Stops the job's task (one that has already ended stays ended); refused for a task the scheduler never ran. */
    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        AbstractTask task = ScheduleServiceHelper.getTask(taskId);
        if (task == null) {
            throw new KDBizException("任务不存在：" + taskId);
        }
        task.stop();
    }
}
