/* Stand-in for the hosting platform: control of running jobs. */
package kd.bos.schedule.form;

import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public final class TaskClientProxy {
    private TaskClientProxy() {
    }

    /** Stops the job's running task; refused when the task no longer runs. */
    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        AbstractTask task = ScheduleServiceHelper.getRunningTask(taskId);
        if (task == null) {
            throw new KDBizException("任务不存在或已结束：" + taskId);
        }
        task.stop();
    }
}
