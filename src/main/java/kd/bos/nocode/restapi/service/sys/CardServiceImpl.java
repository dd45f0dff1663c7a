package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cards of custom pages and card views (bos_nocode_card: title, type, app, form, image, config,
 * deleted).
 */
public class CardServiceImpl {

    private static final String CARD = "bos_nocode_card";

    /** Reads cards. */
    public static class CardServiceQueryImpl {

        /** True when the card exists and is not deleted. */
        public static boolean existCard(String cardId) {
            return cardId != null && cardId.matches("\\d+") && QueryServiceHelper.exists(CARD,
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(cardId)), new QFilter("deleted", "!=", true)});
        }

        /**
         * The cards with the keys that exist, in key order: {id, title, type, image, appId, formId, config}. On a
         * card view (not a page) a card of a form the current user may not view is left out.
         */
        public List<Map<String, Object>> getCardInfo(Object[] cardIds, RestApiQueryParam param, boolean isPage) {
            List<Map<String, Object>> infos = new ArrayList<>(cardIds.length);
            QFilter filter = new QFilter("id", "in", Arrays.asList(cardIds)).and(new QFilter("deleted", "!=", true));
            for (DynamicObject card : BusinessDataServiceHelper.load(CARD, "id,title,type,image,app,form,config", filter.toArray(), "id")) {
                String formId = card.getDynamicObject("form") == null ? null : String.valueOf(card.getDynamicObject("form").getPkValue());
                if (!isPage && formId != null && !NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId)) {
                    continue;
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("id", card.getPkValue());
                info.put("title", card.getString("title"));
                info.put("type", card.getString("type"));
                info.put("image", card.getString("image"));
                info.put("appId", card.getDynamicObject("app") == null ? null : String.valueOf(card.getDynamicObject("app").getPkValue()));
                info.put("formId", formId);
                String config = card.getString("config");
                info.put("config", config == null || config.isEmpty() ? new LinkedHashMap<>() : JSON.parseObject(config));
                infos.add(info);
            }
            return infos;
        }
    }
}
