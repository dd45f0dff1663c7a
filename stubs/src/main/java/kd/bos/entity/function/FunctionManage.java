/* Stand-in for the hosting platform: a library of formula functions by name (names ignore case). */
package kd.bos.entity.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionManage {
    private final Map<String, BOSUDFunction> funcs = new ConcurrentHashMap<>();

    public void addFunc(String name, BOSUDFunction func) {
        funcs.put(name.toUpperCase(), func);
    }

    public BOSUDFunction getFunc(String name) {
        return funcs.get(name.toUpperCase());
    }
}
