/*
 * Stores, reads and removes card layout rows in bos_nocode_cardcontainer, each tying a card id to
 * grid coordinates x, y, w, h on either a page or a card schema. handle routes a parameter by its
 * runtime type to one of three nested services, each created fresh per call. Every service uses
 * page mode when a "pageId" key is present (in each save data map, in the query string, or in the
 * delete request data) and schema mode otherwise. Page mode checks permissions on the app owning
 * the page. Schema mode works on the caller's active editable schema, except for queries, which
 * take a schemaId and activate it in the background.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.service.util.CardRefHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class CardContainerServiceImpl {

    /**
     * Used by the delete service as the starting schema id; it stays 0 in page mode, where the
     * schema id is never read.
     */
    public static final long SYSTEM_USER_ID = 0L;
    public static final String ACTIVE = "active";
    public static final String USER_ID = "userid";
    public static final String SCHEMA_ID = "schemaid";
    public static final String ID = "id";
    public static final String CARD_ID = "cardid";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String W = "w";
    public static final String H = "h";
    /**
     * Key of a layout item that holds the card id as a string, both in save requests and, after
     * formatField renames cardid, in query responses.
     */
    public static final String I = "i";
    public static final String NAME = "name";
    /**
     * Columns loaded for a container row; the query service splits it into a set, which also
     * decides which fields toMapListRoot copies into each layout map.
     */
    public static final String SELECT_PROPERTIES = "cardid,x,y,w,h";


    public static final String LAYOUT = "layout";
    public static final String CARD_INFO = "cardInfo";

    /**
     * Shared pool for work that is not awaited; the query service submits schema activation here
     * so its response does not wait on it.
     */
    protected final static ExecutorService ES = ThreadPools.newCachedExecutorService("NoCode-" +
            "CardSchemaService-Thread", 3, 6);
    /**
     * One schema service shared by all three nested services and the static helper below, for
     * active-schema lookup, edit checks and activation.
     */
    private final static CardSchemaService CARD_SCHEMA_SERVICE = CardSchemaService.create();

    /** The user's active card view; refused when he has none or it is not his to edit. */
    private static long editableActiveSchemaId(long userId) {
        long schemaId = CARD_SCHEMA_SERVICE.getActiveSchemaId(userId);
        if (schemaId < 0) {
            throw new RestApiException(ResManager.loadKDString("当前没有选中的视图",
                    "CardContainerServiceImpl_5", "bos-nocode-service"));
        }
        if (!CARD_SCHEMA_SERVICE.canEdit(userId, schemaId)) {
            throw new RestApiException(ResManager.loadKDString("没有权限编辑此视图中的卡片",
                    "CardContainerServiceImpl_6", "bos-nocode-service"));
        }
        return schemaId;
    }


    /**
     * Unchecked casts bind the nested service's concrete result to the caller's R; a parameter of
     * any other type is rejected with an exception, so callers must pass one of the three param
     * types.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            CardContainerServiceImpl.CardContainerSaveService saveService =
                    new CardContainerServiceImpl.CardContainerSaveService();

            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            CardContainerServiceImpl.CardContainerQueryService queryService =
                    new CardContainerServiceImpl.CardContainerQueryService();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            CardContainerServiceImpl.CardContainerDeleteService deleteService = new CardContainerServiceImpl.CardContainerDeleteService();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        } else {
            throw new RestApiException(ResManager.loadKDString("请求不支持", "CardContainerServiceImpl_0", "bos-nocode-service"));
        }
    }

    /**
     * Upserts layout items; each entry of the request's data list is handled on its own and yields
     * one result item per layout element.
     */
    public static class CardContainerSaveService implements SaveRestApiService {


        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {

            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> dataList = param.getDataList();


            // Entries run in order; an exception from one entry propagates out of the stream, so
            // later entries are not processed, while earlier ones have already closed their own
            // transaction handles.
            List<RestApiSaveItemData> saveItemDataList = dataList.stream()
                    .flatMap(data -> doSave(data).stream())
                    .collect(Collectors.toList());

            return getSaveResultData(saveItemDataList, startTime);
        }

        /**
         * Each entry gets a TX.requiresNew handle; on any failure markRollback is called before
         * try-with-resources closes the handle, and the cause is wrapped in a generic save-failure
         * RestApiException. Non-numeric pageId or card ids reach this catch as
         * NumberFormatException from Long.parseLong.
         */
        private List<RestApiSaveItemData> doSave(Map<String, Object> data) {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // Presence of the key, not its value, selects page mode, so a data map holding
                    // "pageId" with a null value still goes to savePageContainer.
                    if (data.containsKey("pageId")) {
                        return savePageContainer(data);
                    }
                    return saveSchemaContainer(data);
                } catch (Exception e) {
                    h.markRollback();
                    throw new RestApiException(ResManager.loadKDString("保存卡片容器失败", "CardContainerServiceImpl_1", "bos" +
                            "-nocode-service"), e);
                }
            }

        }

        /**
         * Expects "layout" to be a list of maps and "pageId" a numeric string; manage permission
         * on the owning app is verified before any row is read or written.
         */
        private List<RestApiSaveItemData> savePageContainer(Map<String, Object> data) {
            List<Map<String, Object>> layout = (List<Map<String, Object>>) data.get("layout");
            String pageId = (String) data.get("pageId");
            String appId = FormMetaUtil.getAppIdByFormId(pageId);
            NoCodePermHelper.verifyManage(appId);
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(layout.size());
            // Each item is looked up by page and card id; an existing row is updated in place,
            // otherwise a new row is created only if the card exists.
            for (Map<String, Object> item : layout) {
                String cardId = (String) item.get(I);
                QFilter filter = new QFilter("pageid", "=",
                        Long.parseLong(pageId));
                QFilter cardIdFilter = new QFilter(CARD_ID, "=", Long.parseLong(cardId));

                QFilter[] qFilters = {filter, cardIdFilter};

                DynamicObject saveObj = BusinessDataServiceHelper.loadSingle("bos_nocode_cardcontainer", SELECT_PROPERTIES, qFilters);
                boolean isAdd = Objects.isNull(saveObj);
                if (isAdd) {
                    // An unknown card is reported as a failed item and skipped rather than thrown,
                    // so the rest of the layout and the transaction carry on.
                    if (!CardServiceImpl.CardServiceQueryImpl.existCard(cardId)) {
                        saveItemDataList.add(invalidCardId(cardId));
                        continue;
                    }
                    saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
                    saveObj.set(CARD_ID, cardId);
                    saveObj.set("pageId", pageId);
                }

                // Coordinates are copied as given; item.get returns null for a missing key, and
                // that null is what gets set.
                saveObj.set(X, item.get(X));
                saveObj.set(Y, item.get(Y));
                saveObj.set(W, item.get(W));
                saveObj.set(H, item.get(H));
                SaveServiceHelper.save(new DynamicObject[]{saveObj});
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(cardId);
                apiSaveData.setBillStatus(true);
                // Example: layout [{i:"5"},{i:"9"}], where card 5 already has a row on this page
                // and card 9 exists without one, yields items typed Update for 5 and Add for 9,
                // both with billStatus true.
                apiSaveData.setType(isAdd ? "Add" : "Update");
                saveItemDataList.add(apiSaveData);
            }
            return saveItemDataList;
        }

        /**
         * Same upsert as savePageContainer but keyed on the caller's schema; the schema is
         * resolved once before the loop, so a caller with no active schema or no edit right fails
         * before any item is touched.
         */
        private List<RestApiSaveItemData> saveSchemaContainer(Map<String, Object> data) {
            List<Map<String, Object>> layout = (List<Map<String, Object>>) data.get("layout");
            long currUserId = RequestContext.get().getCurrUserId();
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(layout.size());
            long schemaId = editableActiveSchemaId(currUserId);

            for (Map<String, Object> item : layout) {
                String cardId = (String) item.get(I);
                QFilter schemaIdFilter = new QFilter(SCHEMA_ID, "=", schemaId);
                QFilter cardIdFilter = new QFilter(CARD_ID, "=", Long.parseLong(cardId));

                QFilter[] qFilters = {schemaIdFilter, cardIdFilter};

                DynamicObject saveObj = BusinessDataServiceHelper.loadSingle("bos_nocode_cardcontainer", SELECT_PROPERTIES, qFilters);
                boolean isAdd = Objects.isNull(saveObj);
                if (isAdd) {
                    if (!CardServiceImpl.CardServiceQueryImpl.existCard(cardId)) {
                        saveItemDataList.add(invalidCardId(cardId));
                        continue;
                    }
                    saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
                    saveObj.set(CARD_ID, cardId);
                    saveObj.set(SCHEMA_ID, schemaId);
                }

                saveObj.set(X, item.get(X));
                saveObj.set(Y, item.get(Y));
                saveObj.set(W, item.get(W));
                saveObj.set(H, item.get(H));
                SaveServiceHelper.save(new DynamicObject[]{saveObj});
                // Only newly added cards get a start-page reference for this user and schema;
                // updates to existing rows leave references as they are.
                if (isAdd) {
                    CardRefHelper.saveStartPageRef(currUserId, schemaId, Long.parseLong(cardId));

                }
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(cardId);
                apiSaveData.setBillStatus(true);
                apiSaveData.setType(isAdd ? "Add" : "Update");
                saveItemDataList.add(apiSaveData);
            }
            return saveItemDataList;
        }

        /**
         * Loads every card schema row of the user with just the active field, sets each to false
         * and writes them all back in one update call.
         */
        private void closeOtherSchema(long currUserId) {
            QFilter userIdFilter = new QFilter(USER_ID, "=", currUserId);
            DynamicObject[] activeObjs = BusinessDataServiceHelper.load("bos_nocode_cardschema",
                    ACTIVE, userIdFilter.toArray());
            Arrays.stream(activeObjs).forEach(obj -> obj.set(ACTIVE, false));
            SaveServiceHelper.update(activeObjs);
        }

        /**
         * Builds a failed result item: billStatus false, type "Add" because only the insert path
         * reaches it, and one row message in its errors list.
         */
        private RestApiSaveItemData invalidCardId(String cardId) {
            RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();

            Set<String> msg = new HashSet<String>(1);
            msg.add(ResManager.loadKDString("卡片ID无效", "CardContainerServiceImpl_2", "bos-nocode-service"));
            errorData.setRowMsg(msg);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            apiSaveData.setId(cardId);
            apiSaveData.setBillStatus(false);
            apiSaveData.setType("Add");
            apiSaveData.getErrors().add(errorData);
            return apiSaveData;
        }

        /**
         * Wraps all items in one save result; elapsed time is measured from the start of execute,
         * so it covers every entry's transaction.
         */
        private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
            RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, endTime - startTime);
        }


    }

    /**
     * Returns a single row holding the layout list and the matching card info list for a page or a
     * schema.
     */
    public static class CardContainerQueryService implements QueryRestApiService {


        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            // Page mode is chosen by key presence in the query string; an empty pageId value is
            // then rejected explicitly.
            boolean page = param.getRequest().getHttpQueryString().containsKey("pageId");
            QFilter filter;
            if (page) {
                String pageId = param.getRequest().getHttpQueryString().get("pageId");
                if (!StringUtils.isNotEmpty(pageId)) {
                    throw new RestApiException(ResManager.loadKDString("page id 不能为空",
                            "CardContainerServiceImpl_3", "bos-nocode-service"));
                }
                // View permission is checked only for pages whose app is outside the template app
                // ids, so template pages can be read without it.
                if (!NcEntityTypeUtil.queryTemplateAppIds().contains(FormMetaUtil.getAppIdByFormId(pageId))) {
                    NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.view, pageId);
                }
                filter = new QFilter("pageId", "=", Long.parseLong(pageId));
            } else {
                // Schema mode needs "schemaId" as a numeric string; Long.parseLong throws
                // NumberFormatException for a null or non-numeric value.
                String schemaIdStr = param.getRequest().getHttpQueryString().get("schemaId");

                long schemaId = Long.parseLong(schemaIdStr);
                // Activation is started asynchronously and not awaited, so the rows below are
                // loaded whether or not it has finished or succeeded.
                activateSchema(schemaId);
                filter = new QFilter(SCHEMA_ID, "=", schemaId);
            }
            // A HashSet drops duplicate column names; its iteration order is unspecified, so the
            // joined column string may list them in any order.
            Set<String> selectSet = Sets.newHashSet(SELECT_PROPERTIES.split(","));
            String selectProperties = String.join(",", selectSet);

            DynamicObject[] rows = BusinessDataServiceHelper.load("bos_nocode_cardcontainer",
                    selectProperties, filter.toArray());
            List<Map<String, Object>> layout = PropertyHandleUtil.toMapListRoot("bos_nocode_cardcontainer",
                    "$", rows,
                    selectSet);
            // formatField renames cardid to i and drops id, turning each row into a layout item
            // shaped like the ones the save service accepts.
            formatFields(layout);

            // Card ids are collected in layout order and passed with the request and the mode
            // flag, so getCardInfo can resolve them for a page or a schema.
            Object[] cardIds = layout.stream().map(item -> item.get(I)).toArray();
            List<Map<String, Object>> cardInfos = new CardServiceImpl.CardServiceQueryImpl().getCardInfo(cardIds,
                    param,
                    page);
            // Example: layout ids 1, 2, 3 with card infos for 1 and 3 only leaves layout items 1
            // and 3. When the sizes match nothing is filtered, even if the id sets differ.
            if (cardInfos.size() != layout.size()) {
                // 存在 和 layout 数据不一致的 情况，删除 layout 中不存在的数据，保证页面正常显示
                List<Object> existIds = cardInfos.stream().map(info -> info.get(ID)).collect(Collectors.toList());
                layout.removeIf(item -> !existIds.contains(item.get(I)));
            }

            // Collectors.toMap throws IllegalStateException if two card infos share an id, so
            // getCardInfo must return unique ids.
            Map<Object, Map<String, Object>> id2CardInfo = cardInfos.stream().collect(Collectors.toMap(info -> info.get(ID), Function.identity()));

            // Layout items without a matching card info get no size limits.
            layout.forEach(item -> populateSizeInfo(id2CardInfo, item));
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put(LAYOUT, layout);
            resultMap.put(CARD_INFO, cardInfos);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        /**
         * Adds minW, maxW and minH from the card type; no maximum height is set.
         * CardTypeEnum.valueOf throws IllegalArgumentException when "type" names no constant, and
         * NullPointerException when it is null.
         */
        private void populateSizeInfo(Map<Object, Map<String, Object>> id2CardInfo, Map<String, Object> layoutItem) {

            Map<String, Object> cardInfo = id2CardInfo.get(layoutItem.get(I));
            if (Objects.nonNull(cardInfo)) {
                String type = (String) cardInfo.get("type");
                CardTypeEnum cardTypeEnum = CardTypeEnum.valueOf(type);
                layoutItem.put("minW", cardTypeEnum.getMinW());
                layoutItem.put("maxW", cardTypeEnum.getMaxW());
                layoutItem.put("minH", cardTypeEnum.getMinH());
            }
        }

        /**
         * Builds the same result shape as execute, with empty layout and card info lists.
         */
        @NotNull
        private RestApiServiceData<RestApiQueryResult> getEmptyCardList(long startTime) {
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put(LAYOUT, new ArrayList<>(0));
            resultMap.put(CARD_INFO, new ArrayList<>(0));
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        private void activateSchema(long schemaId) {
            CompletableFuture.runAsync(() -> CARD_SCHEMA_SERVICE.activate(RequestContext.get().getCurrUserId(),
                    schemaId), ES);
        }

        /**
         * formatField changes each map in place; its return value is ignored here.
         */
        private static void formatFields(List<Map<String, Object>> layout) {
            layout.forEach(CardContainerQueryService::formatField);
        }

        private static Map<String, Object> formatField(Map<String, Object> e) {
            e.put(I, e.remove(CARD_ID));
            e.remove(ID);
            return e;
        }


        /**
         * The result has exactly one row: the map carrying the layout and cardInfo keys.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(Lists.newArrayList(resultMap));
            return response;
        }
    }

    /**
     * Deletes container rows matched by the request filters, narrowed to one page or to the
     * caller's active schema.
     */
    public static class CardContainerDeleteService implements DeleteRestApiService {
        static final String ID = "id";

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // An empty filter set is refused, so every delete carries at least one request filter
            // besides the scope filter added below.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString(ResManager.loadKDString("删除操作的条件不能为空",
                        "CardContainerServiceImpl_4", "bos-nocode-service"), "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            long userId = RequestContext.get().getCurrUserId();
            // Unlike the query service, page mode here is detected from the request body data, not
            // the query string.
            boolean page = param.getRequest().getData().containsKey("pageId");
            long schemaId = SYSTEM_USER_ID;

            QFilter schemaIdFilter;
            if (page) {
                String pageId = (String) param.getRequest().getData().get("pageId");
                String appid = FormMetaUtil.getAppIdByFormId(pageId);
                NoCodePermHelper.verifyManage(appid);
                schemaIdFilter = new QFilter("pageid", "=",
                        Long.parseLong(pageId));
            } else {
                schemaId = editableActiveSchemaId(userId);
                schemaIdFilter = new QFilter(SCHEMA_ID, "=", schemaId);
            }
            // The scope filter is appended to the request filters, so only rows of the given page
            // or of the caller's active schema can match; the combined array is also echoed as the
            // result's filter text.
            List<QFilter> filterList = Lists.newArrayList(filters);
            filterList.add(schemaIdFilter);
            filters = filterList.toArray(new QFilter[0]);

            // Primary keys are queried on the request's form id with the combined filters; no
            // match means nothing to delete or no access, and is reported as an error.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters,
                    null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException(ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问",
                        "CardContainerServiceImpl_7", "bos-nocode-service"));
            }
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.loadKDString("要删除的数据超过最大值 %s, 请修改删除条件",
                        "CardContainerServiceImpl_8", "bos-nocode-service", Integer.MAX_VALUE));
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            // Each matched row is loaded, checked and deleted under its own transaction handle; a
            // failure on one row throws out of the loop after earlier rows are already deleted.
            for (Object pkId : pkIds) {
                QFilter qFilter = new QFilter(ID, "=", pkId);

                DynamicObject delObj = BusinessDataServiceHelper.loadSingle(pkId,
                        "bos_nocode_cardcontainer");
                long cardId = delObj.getLong("cardid");
                int type = delObj.getInt("type");
                // A row with type 1 may only be removed through a page request; a schema-mode
                // request that reaches one aborts the whole call.
                if (type == 1 && !page) {
                    throw new RestApiException(ResManager.loadKDString("pageId不能为空",
                            "CardContainerServiceImpl_9", "bos-nocode-service"));
                }
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        // The container row goes by its primary key. In page mode the card row
                        // itself is deleted too; in schema mode only this user's start-page
                        // reference for the card in the schema is removed.
                        DeleteServiceHelper.delete("bos_nocode_cardcontainer", new QFilter[]{qFilter});
                        if (page) {
                            DeleteServiceHelper.delete("bos_nocode_card", new QFilter[]{new QFilter(ID, "=", cardId)});
                        } else {
                            CardRefHelper.deleteStartPageRef(userId, schemaId, cardId);
                        }
                    } catch (Exception e) {
                        h.markRollback();
                        throw new RestApiException(ResManager.loadKDString("移除卡片失败", "CardContainerServiceImpl_10",
                                "bos-nocode-service"), e);
                    }
                }
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                // The reported id is the card id, not the container row's key.
                data.setId(String.valueOf(cardId));
                data.setBillStatus(true);
                resultsData.add(data);
            }
            long endTime = System.currentTimeMillis();

            RestApiDeleteResult result = new RestApiDeleteResult();

            // Every item added above has billStatus true, so the success count equals the number
            // of matched keys and the overall flag is true whenever the loop finishes.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, endTime - start);
        }
    }
}
