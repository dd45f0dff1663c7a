/* Stand-in for the hosting platform: a referenced data entity that is loaded from the store on first use. */
package kd.bos.dataentity.entity;

import java.util.function.Function;

public final class LazyRef {
    private final Object pk;
    private final Function<Object, DynamicObject> loader;

    public LazyRef(Object pk, Function<Object, DynamicObject> loader) {
        this.pk = pk;
        this.loader = loader;
    }

    public Object getPk() {
        return pk;
    }

    DynamicObject load() {
        return loader.apply(pk);
    }
}
