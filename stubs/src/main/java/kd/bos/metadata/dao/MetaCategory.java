/* Stand-in for the hosting platform: the kinds of designed metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
