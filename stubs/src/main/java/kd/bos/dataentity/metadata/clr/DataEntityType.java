/* Stand-in for the hosting platform: the type of a plain Java data entity (a bean), as serializers see it. */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityType implements IDataEntityType {
    private final Class<?> beanClass;

    public DataEntityType(Class<?> beanClass) {
        this.beanClass = beanClass;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    @Override
    public String getName() {
        return beanClass.getSimpleName();
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        // Always a new, empty collection: this stub lists none of the bean's properties, where the
        // platform's type lists them.
        return new DataEntityPropertyCollection();
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return null;
    }

    @Override
    public String getDBRouteKey() {
        return null;
    }

    @Override
    public Object createInstance() {
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
