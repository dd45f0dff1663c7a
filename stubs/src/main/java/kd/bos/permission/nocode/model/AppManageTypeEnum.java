/* Stand-in for the hosting platform: whether a role manages its app (ALL) or not (NONE). */
package kd.bos.permission.nocode.model;

public enum AppManageTypeEnum {
    ALL, NONE
}
