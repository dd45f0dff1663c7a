/* Stand-in for the hosting platform: a data rule grants every record (ALL) or those its no-code rule selects (CUSTOM). */
package kd.bos.permission.nocode.model;

public enum DataRuleTypeEnum {
    ALL, CUSTOM
}
