/* Stand-in for the hosting platform: the software vendor (ISV) the tenant develops as; set by -Dnocode.isv. */
package kd.bos.isv;

public final class ISVService {
    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("nocode.isv", "nocode"));
    }

    /** An ISV: its id. */
    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
