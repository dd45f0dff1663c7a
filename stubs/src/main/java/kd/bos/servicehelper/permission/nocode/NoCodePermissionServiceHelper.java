/* Stand-in for the hosting platform: the no-code permission service over the roles kept in the store. */
package kd.bos.servicehelper.permission.nocode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.permission.nocode.model.PermItemEnum;

/**
 * Roles (perm_nocoderole) belong to an app; a system role manages its app. Users hold roles
 * (perm_nocoderoleuser); a role grants permission items on forms (perm_nocoderoleperm).
 */
public final class NoCodePermissionServiceHelper {
    private NoCodePermissionServiceHelper() {
    }

    /** True when the user is one of the platform's managers (perm_nocodeplatadmin). */
    public static boolean isPlatformManager(long userId) {
        return QueryServiceHelper.exists("perm_nocodeplatadmin", new QFilter[]{new QFilter("user", "=", userId)});
    }

    /** The roles the user holds himself or through his org. */
    private static Set<Object> roleIds(long userId) {
        Set<Object> roles = QueryServiceHelper.query("perm_nocoderoleuser", "role", new QFilter[]{new QFilter("user", "=", userId)})
                .stream().map(r -> r.get("role")).collect(Collectors.toSet());
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "org", new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null && user.get("org") != null) {
            QueryServiceHelper.query("perm_nocoderoleorg", "role", new QFilter[]{new QFilter("org", "=", user.get("org"))})
                    .forEach(r -> roles.add(r.get("role")));
        }
        return roles;
    }

    /** The apps in which the user holds a role. */
    public static Set<String> getUsableAppIds(long userId) {
        return QueryServiceHelper.query("perm_nocoderole", "appid", new QFilter[]{new QFilter("id", "in", roleIds(userId))})
                .stream().map(r -> r.getString("appid")).collect(Collectors.toSet());
    }

    /** The apps whose system (administrator) role, or a role that manages the app, the user holds. */
    public static Set<String> getManageAppIds(long userId) {
        QFilter filter = new QFilter("id", "in", roleIds(userId))
                .and(new QFilter("issystem", "=", true).or(new QFilter("appmanagetype", "=", AppManageTypeEnum.ALL.name())));
        return QueryServiceHelper.query("perm_nocoderole", "appid", new QFilter[]{filter})
                .stream().map(r -> r.getString("appid")).collect(Collectors.toSet());
    }

    /** True when one of the user's roles in the app grants the permission item on the form. */
    public static boolean hasFormPerm(long userId, String appId, String entityNumber, String permItem) {
        QFilter filter = new QFilter("role", "in", appRoleIds(userId, appId)).and(new QFilter("entitynumber", "=", entityNumber))
                .and(new QFilter("permitem", "=", permItem));
        return QueryServiceHelper.exists("perm_nocoderoleperm", new QFilter[]{filter});
    }

    private static final String ROLE = "perm_nocoderole";
    private static final String ROLE_PERM = "perm_nocoderoleperm";
    private static final String APPLIED = "perm_nocodeappliedperm";

    private static Role toRole(DynamicObject row, Role role) {
        role.setId(String.valueOf(row.getPkValue()));
        role.setAppId(row.getString("appid"));
        role.setName(row.getString("name"));
        role.setSystem(row.getBoolean("issystem"));
        String manage = row.getString("appmanagetype");
        String use = row.getString("appusetype");
        role.setAppManageType(manage == null || manage.isEmpty() ? AppManageTypeEnum.NONE : AppManageTypeEnum.valueOf(manage));
        role.setAppUseType(use == null || use.isEmpty() ? AppUseTypeEnum.PART : AppUseTypeEnum.valueOf(use));
        role.setSortCode(row.getInt("sortcode"));
        return role;
    }

    /** The roles of an app, in their sort order. */
    public static List<Role> getRoleByAppId(String appId) {
        return Arrays.stream(BusinessDataServiceHelper.load(ROLE, "id", new QFilter[]{new QFilter("appid", "=", appId)}, "sortcode"))
                .map(r -> toRole(r, new Role())).collect(Collectors.toList());
    }

    /** A role with its users, orgs and form permissions; null for an unknown role. */
    public static RolePerm getRolePerm(String roleId) {
        DynamicObject row = roleId == null || !roleId.matches("\\d+") ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(roleId), ROLE);
        if (row == null) {
            return null;
        }
        RolePerm role = (RolePerm) toRole(row, new RolePerm());
        QFilter[] byRole = {new QFilter("role", "=", row.getPkValue())};
        QueryServiceHelper.query("perm_nocoderoleuser", "user", byRole).forEach(u -> role.getAssignUserIds().add(u.getLong("user")));
        QueryServiceHelper.query("perm_nocoderoleorg", "org", byRole).forEach(o -> role.getAssignOrgIds().add(o.getLong("org")));
        for (DynamicObject perm : BusinessDataServiceHelper.load(ROLE_PERM, "id", byRole)) {
            String number = perm.getString("entitynumber");
            EntityPerm entity = role.getEntityNumberPermMap().computeIfAbsent(number, n -> {
                EntityPerm e = new EntityPerm(perm.getString("entityid"), n);
                DataRule rule = JSON.parseObject(perm.getString("datarule"), DataRule.class);
                e.setDataRule(rule == null ? new DataRule() : rule);
                return e;
            });
            String item = perm.getString("permitem");
            if (item != null && !item.isEmpty()) {
                PermItem permItem = new PermItem(item);
                addHiddenFields(perm, permItem.getNoPermProperties());
                entity.getPermItemMap().put(item, permItem);
            }
        }
        return role;
    }

    /**
     * Saves a role with its users, orgs and form permissions, replacing what it held. A role without a
     * usable id (blank, not numeric, or the id of another app's role) gets a new one, set on the role. What
     * keeps the role from being saved is put in its errors.
     */
    public static void saveRolePerm(RolePerm role) {
        role.getErrors().clear();
        if (role.getAppId() == null || role.getAppId().isEmpty()) {
            role.getErrors().add("角色所属应用不能为空");
        }
        if (role.getName() == null || role.getName().trim().isEmpty()) {
            role.getErrors().add("角色名称不能为空");
        }
        if (!role.getErrors().isEmpty()) {
            return;
        }
        boolean numeric = role.getId() != null && role.getId().matches("\\d+");
        DynamicObject row = numeric ? BusinessDataServiceHelper.loadSingle(Long.valueOf(role.getId()), ROLE) : null;
        if (row == null || !role.getAppId().equals(row.getString("appid"))) {
            boolean free = numeric && row == null;
            row = BusinessDataServiceHelper.newDynamicObject(ROLE);
            row.set("id", free ? Long.valueOf(role.getId()) : ID.genLongId());
        }
        row.set("appid", role.getAppId());
        row.set("number", role.getAppId() + "_" + row.getPkValue());
        row.set("name", role.getName());
        row.set("issystem", role.isSystem());
        row.set("appmanagetype", role.getAppManageType() == null ? null : role.getAppManageType().name());
        row.set("appusetype", role.getAppUseType() == null ? null : role.getAppUseType().name());
        row.set("sortcode", role.getSortCode());
        SaveServiceHelper.save(new DynamicObject[]{row});
        Object pk = row.getPkValue();
        role.setId(String.valueOf(pk));
        deleteAssignments(pk);
        List<DynamicObject> rows = new ArrayList<>();
        role.getAssignUserIds().forEach(u -> rows.add(assignment("perm_nocoderoleuser", pk, "user", u)));
        role.getAssignOrgIds().forEach(o -> rows.add(assignment("perm_nocoderoleorg", pk, "org", o)));
        role.getEntityNumberPermMap().forEach((number, entity) -> {
            Collection<PermItem> items = entity.getPermItemMap().isEmpty() ? Collections.singletonList(new PermItem("")) : entity.getPermItemMap().values();
            for (PermItem item : items) {
                DynamicObject perm = assignment(ROLE_PERM, pk, "entitynumber", number);
                perm.set("entityid", entity.getEntityId());
                perm.set("permitem", item.getId());
                perm.set("nopermprops", String.join(",", item.getNoPermProperties()));
                perm.set("datarule", JSON.toJSONString(entity.getDataRule()));
                rows.add(perm);
            }
        });
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject assignment(String entity, Object rolePk, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("role", rolePk);
        row.set(field, value);
        return row;
    }

    private static void deleteAssignments(Object rolePk) {
        for (String entity : new String[]{"perm_nocoderoleuser", "perm_nocoderoleorg", ROLE_PERM}) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("role", "=", rolePk)});
        }
    }

    /** Deletes a role with its users, orgs and form permissions. */
    public static void deleteRole(String roleId) {
        if (roleId != null && roleId.matches("\\d+")) {
            deleteAssignments(Long.valueOf(roleId));
            DeleteServiceHelper.delete(ROLE, new QFilter[]{new QFilter("id", "=", Long.valueOf(roleId))});
        }
    }

    /**
     * The forms of each app the user may use, with the given permission items his roles grant on each. An
     * app where the user manages the app or uses all its forms maps to an empty map (no restriction); an app
     * where his roles grant none of the items is left out.
     */
    public static Map<String, Map<String, Set<String>>> getAuthorizedAppEntityNumbers(long userId, List<String> permItems) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>();
        Set<String> unrestricted = new HashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ROLE, "id", new QFilter[]{new QFilter("id", "in", roleIds(userId))})) {
            Role role = toRole(row, new Role());
            if (role.isSystem() || role.getAppManageType() == AppManageTypeEnum.ALL || role.getAppUseType() == AppUseTypeEnum.ALL) {
                unrestricted.add(role.getAppId());
                continue;
            }
            QFilter filter = new QFilter("role", "=", row.getPkValue()).and(new QFilter("permitem", "in", permItems));
            for (DynamicObject perm : QueryServiceHelper.query(ROLE_PERM, "entitynumber,permitem", new QFilter[]{filter})) {
                result.computeIfAbsent(role.getAppId(), a -> new HashMap<>())
                        .computeIfAbsent(perm.getString("entitynumber"), f -> new HashSet<>()).add(perm.getString("permitem"));
            }
        }
        unrestricted.forEach(app -> result.put(app, new HashMap<>()));
        return result;
    }

    /** The forms of other apps that each app was granted (applied for and approved). */
    public static Map<String, Set<String>> getAppliedAppPerm(List<String> appIds) {
        Map<String, Set<String>> result = new HashMap<>();
        QueryServiceHelper.query(APPLIED, "appid,formid", new QFilter[]{new QFilter("appid", "in", appIds)})
                .forEach(r -> result.computeIfAbsent(r.getString("appid"), a -> new HashSet<>()).add(r.getString("formid")));
        return result;
    }

    /** Withdraws granted forms: form id to the apps that lose it; no apps means every app. */
    public static PermResult deleteAppliedPerm(Map<String, ? extends Set<?>> formApps) {
        PermResult result = new PermResult();
        formApps.forEach((formId, apps) -> {
            QFilter filter = new QFilter("formid", "=", formId);
            if (!apps.isEmpty()) {
                filter = filter.and(new QFilter("appid", "in", apps.stream().map(String::valueOf).collect(Collectors.toList())));
            }
            DeleteServiceHelper.delete(APPLIED, new QFilter[]{filter});
        });
        return result;
    }

    /**
     * The condition a user's data rules put on the records of a form for a permission item, or null
     * for none. The stand-in keeps no data rules, so every record the user reaches is allowed.
     */
    public static QFilter getDataRuleFilter(long userId, String entityNumber, PermItemEnum permItem) {
        return null;
    }

    /** The fields of the form that the user's roles in the app keep from him (their perms' nopermprops). */
    public static Set<String> getNoViewFields(long userId, String appId, String entityNumber) {
        QFilter filter = new QFilter("role", "in", appRoleIds(userId, appId)).and(new QFilter("entitynumber", "=", entityNumber));
        Set<String> fields = new HashSet<>();
        for (DynamicObject perm : QueryServiceHelper.query(ROLE_PERM, "nopermprops", new QFilter[]{filter})) {
            addHiddenFields(perm, fields);
        }
        return fields;
    }

    /** The user's roles (held himself or through his org) in the app. */
    private static Set<Object> appRoleIds(long userId, String appId) {
        return QueryServiceHelper.query(ROLE, "id", new QFilter[]{new QFilter("id", "in", roleIds(userId)).and(new QFilter("appid", "=", appId))})
                .stream().map(r -> r.get("id")).collect(Collectors.toSet());
    }

    /** Adds the fields a role perm row keeps hidden (its comma-separated nopermprops). */
    private static void addHiddenFields(DynamicObject perm, Collection<String> fields) {
        String hidden = perm.getString("nopermprops");
        if (hidden != null && !hidden.isEmpty()) {
            fields.addAll(Arrays.asList(hidden.split(",")));
        }
    }
}
