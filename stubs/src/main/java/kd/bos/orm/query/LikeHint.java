/* Stand-in for the hosting platform: how a "like" condition reads its value. */
package kd.bos.orm.query;

public enum LikeHint {
    /** The value is plain text that the field must contain anywhere; '%' and '_' are not wildcards. */
    CONTAINS
}
