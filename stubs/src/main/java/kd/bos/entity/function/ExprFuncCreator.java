/* Stand-in for the hosting platform: makes the library functions a formula calls, bound to an evaluation's context. */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ExprFuncCreator {
    private ExprFuncCreator() {
    }

    /** The functions of the library among the names; names the library lacks are left to the engine. */
    public static BOSUDFunction[] createUDFunctions(Set<String> funcNames, FunctionManage funcLib, Object expContext) {
        List<BOSUDFunction> ret = new ArrayList<>();
        for (String name : funcNames) {
            BOSUDFunction func = funcLib.getFunc(name);
            if (func != null) {
                ret.add(func.createInstance(expContext));
            }
        }
        return ret.toArray(new BOSUDFunction[0]);
    }
}
