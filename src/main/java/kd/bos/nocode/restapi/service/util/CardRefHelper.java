package kd.bos.nocode.restapi.service.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The cards a user placed on the start page through his card views (bos_nocode_cardref: userid,
 * schemaid, cardid): one reference per card and view.
 */
public final class CardRefHelper {
    private static final String REF = "bos_nocode_cardref";

    private CardRefHelper() {
    }

    private static QFilter[] ref(long userId, long schemaId, long cardId) {
        return new QFilter[]{new QFilter("userid", "=", userId), new QFilter("schemaid", "=", schemaId), new QFilter("cardid", "=", cardId)};
    }

    /** Records that the user's view holds the card on his start page. */
    public static void saveStartPageRef(long userId, long schemaId, long cardId) {
        deleteStartPageRef(userId, schemaId, cardId);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(REF);
        row.set("userid", userId);
        row.set("schemaid", schemaId);
        row.set("cardid", cardId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Drops the reference of the user's view to the card. */
    public static void deleteStartPageRef(long userId, long schemaId, long cardId) {
        DeleteServiceHelper.delete(REF, ref(userId, schemaId, cardId));
    }
}
