/* Stand-in for the hosting platform: tells the scheduler a long import is still alive. */
package kd.bos.form.plugin.impt;

public class HeartBeat {
    private volatile long last = System.currentTimeMillis();

    public void refresh() {
        last = System.currentTimeMillis();
    }
}
