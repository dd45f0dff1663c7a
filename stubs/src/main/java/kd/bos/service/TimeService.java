/* Stand-in for the hosting platform: the server's clock. */
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date now() {
        return new Date();
    }
}
