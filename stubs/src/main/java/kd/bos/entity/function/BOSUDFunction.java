/* Stand-in for the hosting platform: a function a formula may call by name. */
package kd.bos.entity.function;

public abstract class BOSUDFunction {
    public abstract String getName();

    /** The function's value for the evaluated arguments. */
    public abstract Object call(Object... args);

    /** The function as one evaluation uses it, bound to that evaluation's context; stateless functions are shared. */
    public BOSUDFunction createInstance(Object expContext) {
        return this;
    }
}
