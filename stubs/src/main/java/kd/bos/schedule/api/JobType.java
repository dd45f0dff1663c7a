/* Stand-in for the hosting platform: how a job is run; a realtime job starts at once. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
