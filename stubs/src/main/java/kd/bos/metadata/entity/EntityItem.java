/* Stand-in for the hosting platform: an item of an entity's design (an entity or a field). */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
}
