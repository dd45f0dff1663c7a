/* Stand-in for the hosting platform: the permission service (found through ServiceFactory). */
package kd.bos.permission.api;

public interface PermissionService {
    /** The orgs on which the user holds the permission item on the entity of the app (blank app: any). */
    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNumber, String permItemId);
}
