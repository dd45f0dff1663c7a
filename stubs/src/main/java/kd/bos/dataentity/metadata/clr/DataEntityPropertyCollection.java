/* Stand-in for the hosting platform: the properties of a type, looked up by name without case. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final transient Map<String, IDataEntityProperty> byName = new ConcurrentHashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
        return super.add(property);
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
