package kd.bos.nocode.restapi.service.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The statistics cards of no-code pages. No statistics engine is at hand, so a card is its configuration
 * kept in the store (bos_nocode_qingcard: the app and form it counts, and its config); cards can be copied
 * to another app and form, exported as text and imported from it.
 */
public class QingProxyService {
    private static final String CARD = "bos_nocode_qingcard";

    public static QingProxyService create() {
        return new QingProxyService();
    }

    /**
     * Copies cards, each to the app and form given for it ({appId, formId}); returns old card id to new card
     * id, for the cards that exist.
     */
    public Map<String, String> createFromExistQingCard(Map<String, Map<String, String>> cards) {
        Map<String, String> ret = new HashMap<>();
        cards.forEach((oldId, target) -> {
            DynamicObject card = oldId == null ? null : BusinessDataServiceHelper.loadSingle(oldId, CARD);
            if (card != null) {
                String newId = UUID.randomUUID().toString();
                DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(CARD);
                copy.set("id", newId);
                copy.set("appid", target.get("appId"));
                copy.set("formid", target.get("formId"));
                copy.set("config", card.getString("config"));
                SaveServiceHelper.save(new DynamicObject[]{copy});
                ret.put(oldId, newId);
            }
        });
        return ret;
    }

    /** The cards as texts {"cardId":..., "appId":..., "formId":..., "config":...}, cardId first. */
    public List<String> exportNoCodeCards(Set<String> cardIds) {
        List<String> ret = new ArrayList<>();
        for (String id : cardIds) {
            DynamicObject card = id == null ? null : BusinessDataServiceHelper.loadSingle(id, CARD);
            if (card != null) {
                Map<String, Object> text = new LinkedHashMap<>();
                text.put("cardId", id);
                text.put("appId", card.getString("appid"));
                text.put("formId", card.getString("formid"));
                text.put("config", card.getString("config"));
                ret.add(JSON.toJSONString(text));
            }
        }
        return ret;
    }

    /** Stores cards from their exported texts, replacing cards of the same ids. */
    public void importNoCodeCards(List<String> texts) {
        for (String text : texts) {
            JSONObject json = JSON.parseObject(text, Feature.OrderedField);
            DynamicObject card = BusinessDataServiceHelper.loadSingle(json.getString("cardId"), CARD);
            if (card == null) {
                card = BusinessDataServiceHelper.newDynamicObject(CARD);
                card.set("id", json.getString("cardId"));
            }
            card.set("appid", json.getString("appId"));
            card.set("formid", json.getString("formId"));
            card.set("config", json.getString("config"));
            SaveServiceHelper.save(new DynamicObject[]{card});
        }
    }
}
