/* Stand-in for the hosting platform: whether a role uses every form of its app (ALL) or the forms it lists (PART). */
package kd.bos.permission.nocode.model;

public enum AppUseTypeEnum {
    ALL, PART
}
