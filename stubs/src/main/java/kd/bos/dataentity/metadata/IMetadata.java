/* Stand-in for the hosting platform: a named piece of metadata. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();

    String getAlias();

    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
