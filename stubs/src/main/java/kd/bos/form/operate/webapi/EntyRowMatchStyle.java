/* Stand-in for the hosting platform: how a web-API import matches incoming entry rows to existing ones. */
package kd.bos.form.operate.webapi;

public enum EntyRowMatchStyle {
    /** By the row's key: a row with a known key changes that row, other rows are added. */
    PrimaryKey
}
