/* Stand-in for the hosting platform: the permission items that data rules restrict. */
package kd.bos.permission.nocode.model;

public enum PermItemEnum {
    DELETE, EDIT, VIEW
}
