/* Stand-in for the hosting platform: new keys for data entities. */
package kd.bos.servicehelper;

import kd.bos.id.ID;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static String genStringId() {
        return ID.genStringId();
    }
}
