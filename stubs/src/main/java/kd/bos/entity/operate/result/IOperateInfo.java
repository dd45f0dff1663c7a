/* Stand-in for the hosting platform: one message of an operation about one data entity. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
