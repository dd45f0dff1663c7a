/* Stand-in for the hosting platform: the entity type of a query over other entities; it holds no rows of its own. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
}
