/* Stand-in for the hosting platform: text helpers, those of commons-lang3. */
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
