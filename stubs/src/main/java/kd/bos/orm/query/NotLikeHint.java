/* Stand-in for the hosting platform: how a "not like" condition reads its value. */
package kd.bos.orm.query;

public enum NotLikeHint {
    /** The value is plain text that the field must not contain anywhere; '%' and '_' are not wildcards. */
    NOT_CONTAINS
}
