/*
 * Keeps per-account, in-process caches for the no-code REST API, grouped into one map per entity
 * number inside a shared local memory cache. getEntityCache is the one entry point every accessor
 * goes through: it stamps each entity map with a time and swaps it for a fresh empty map once that
 * time is more than 30 minutes old, so whatever is stored under an entity expires with it. On top
 * of this sit a blank data entity per organization and user, the no-code cloud and system app
 * lookups loaded once from the platform and then reused, and basedata primary-key and object maps
 * whose entries are aged out through access-ordered timestamp maps.
 */
package kd.bos.nocode.restapi.cache;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.save.service.upper.BlankDataEntityInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RestApiServiceLocalCache {

	private RestApiServiceLocalCache() {
	}

	private static final String NO_CODE_CLOUD_ID = "NO_CODE_CLOUD_ID";
	private static final String NO_CODE_SYS_APP_ID = "NO_CODE_SYS_APP_ID";

	private static final String TYPE_BASE_OBJ = "BASE_OBJ";// 基础资料对象缓存 增加上次访问时间用于缓存淘汰
	private static final String LRU_BASE_OBJ = "LRU_BASE_OBJ";// 基础资料对象缓存访问时间
	/**
	 * Caps the timestamp map that putBaseOBJs uses; once it holds more than 1000 keys the least
	 * recently touched one is dropped, and the object cached under that key is pruned on the next
	 * put.
	 */
	private static final int BASE_OBJ_MAX_SIZE = 1000;// 基础资料数据对象缓存上限
	private static final String LOCALCACHE_ID = "ApiServiceLocalCache20";
	private static final String TYPE_ENTITY_CACHE_TIME = "CACHE_TIME";
	private static final String TYPE_BLANK_DATAENTITY = "BLANK_DATA";
	private static final String TYPE_BASE_PKS = "BASE_PKS";
	private static final String LRU_BASE_PKS = "LRU_BASE_PKS";// 基础资料分录缓存淘汰
	/**
	 * This value configures the underlying local cache through info; the 30-minute limits below
	 * are separate and are checked by this class on each access.
	 */
	private static final int CACHE_TIME_OUT = 21600; // 6小时
	private static final int CACHE_MAX_ITEM_SIZE = 20;
	private static final int CACHE_MAX_MEM_SIZE = 300;

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms; it is also the age limit for basedata key and object
	 * timestamps when stale entries are pruned.
	 */
	private static final long ENTITY_CACHE_TIME_OUT = 30 * 60 * 1000;// 30分钟
	private static final long BLANK_DATA_TIME_OUT = 30 * 60 * 1000;// 30分钟
	private static final int BASE_PKS_MAX_SIZE = 10000;// 基础资料分录缓存上限

	/**
	 * Shared by every account's cache region and filled once in the static block, which runs
	 * before any getLocalCache call can use it.
	 */
	private static final CacheConfigInfo info = new CacheConfigInfo();
	static {
		info.setTimeout(CACHE_TIME_OUT);
		info.setMaxItemSize(CACHE_MAX_ITEM_SIZE);
		info.setMaxMemSize(CACHE_MAX_MEM_SIZE);
	}

	/**
	 * Looks up or creates the region named LOCALCACHE_ID for the current account id, so each
	 * account gets its own region and the account is resolved again on every call.
	 */
	private static LocalMemoryCache getLocalCache() {
		return CacheFactory.getCommonCacheFactory()
				.$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), LOCALCACHE_ID, info);
	}

	/**
	 * Empties the current account's whole region, dropping every entity map at once.
	 */
	protected static void clear() {
		LocalMemoryCache localCache = getLocalCache();
		localCache.clear();
	}

	/**
	 * Never returns null: an entity map that is missing or older than 30 minutes is replaced by a
	 * fresh map holding only its timestamp, and a map found without a timestamp is stamped now and
	 * kept. Example: a map stamped at 10:00 and read at 10:31 is 1,860,000 ms old, above
	 * 1,800,000, so it is removed and rebuilt empty.
	 */
	protected static Map<Object, Object> getEntityCache(String entityNumber) {
		LocalMemoryCache localMemoryCache = getLocalCache();
		Map<Object, Object> entityCache = (Map<Object, Object>) localMemoryCache.get(entityNumber);

		if (entityCache != null) {
			Date cacheTime = (Date) entityCache.get(TYPE_ENTITY_CACHE_TIME);
			if (cacheTime == null) {
				entityCache.put(TYPE_ENTITY_CACHE_TIME, new Date());
			} else if (isTimeOut(cacheTime, ENTITY_CACHE_TIME_OUT)) {
				// 超时，移除
				localMemoryCache.remove(entityNumber);
				entityCache = null;
			}
		}

		if (entityCache == null) {
			entityCache = new ConcurrentHashMap<Object, Object>(4);
			entityCache.put(TYPE_ENTITY_CACHE_TIME, new Date());
			localMemoryCache.put(entityNumber, entityCache);
		}
		return entityCache;
	}

	// 空数据实体缓存key - BLANK_DATA_组织_用户
	private static String makeBlankDataEntityCacheKey(String orgId, String userId) {
		// For org "100" and user "7" this gives BLANK_DATA_100_7; a null id is formatted as the
		// text null.
		return String.format("%s_%s_%s", TYPE_BLANK_DATAENTITY, orgId, userId);
	}

	/**
	 * Returns null when nothing is cached for this org and user or when the entry's own cache time
	 * is more than 30 minutes old; an expired entry stays in the map until a later put overwrites
	 * it.
	 */
	public static DynamicObject getBlankDataEntity(String entityNumber, String orgId, String userId) {
		Map<Object, Object> entityCache = getEntityCache(entityNumber);

		String cacheKey = makeBlankDataEntityCacheKey(orgId, userId);
		BlankDataEntityInfo blankDataEntityInfo = (BlankDataEntityInfo) entityCache.get(cacheKey);
		if (blankDataEntityInfo == null) {
			return null;
		}

		if (isTimeOut(blankDataEntityInfo.getCacheTime(), BLANK_DATA_TIME_OUT)) {
			return null;
		}

		return blankDataEntityInfo.getDataEntity();
	}

	public static void putBlankDataEntity(String entityNumber, String orgId, String userId, DynamicObject dataEntity) {
		Map<Object, Object> entityCache = getEntityCache(entityNumber);

		String cacheKey = makeBlankDataEntityCacheKey(orgId, userId);
		// Replaces any previous entry for the same org and user; getBlankDataEntity checks the
		// wrapper's getCacheTime for expiry.
		entityCache.put(cacheKey, new BlankDataEntityInfo(dataEntity));
	}

	public static String getNoCodeCloudId() {
		// Uses the entity-map mechanism under the fixed name NO_CODE_CLOUD_ID, so the id expires
		// with that map after 30 minutes and is then reloaded.
		Map<Object, Object> entityCache = getEntityCache(NO_CODE_CLOUD_ID);
		String cloudId = (String) entityCache.get("id");
		// Queries bos_devportal_bizcloud by number nocode only on a miss; if no row is found
		// nothing is cached and the null or empty value read earlier is returned, so the query
		// repeats on the next call.
		if (StringUtil.isEmpty(cloudId)) {
			QFilter numberQ = new QFilter("number", "=", "nocode");
			DynamicObject noCodeCloud = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id",
					new QFilter[] { numberQ });
			if (noCodeCloud != null) {
				cloudId = noCodeCloud.getString("id");
				entityCache.put("id", cloudId);
			}
		}
		return cloudId;
	}

	public static DynamicObject getNoCodeCloudObj() {
		// Shares the NO_CODE_CLOUD_ID entity map with getNoCodeCloudId, storing the loaded object
		// under noCodeCloud beside the id.
		Map<Object, Object> entityCache = getEntityCache(NO_CODE_CLOUD_ID);
		String noCodeCloudCacheKey = "noCodeCloud";
		DynamicObject noCodeCloud = (DynamicObject) entityCache.get(noCodeCloudCacheKey);
		if (Objects.nonNull(noCodeCloud)) {
			return noCodeCloud;
		}
		// Resolves the id first through getNoCodeCloudId, which may itself query the database,
		// then loads the object through the platform's cached single-object load.
		noCodeCloud = BusinessDataServiceHelper.loadSingleFromCache(getNoCodeCloudId(), "bos_devportal_bizcloud");
		if (Objects.nonNull(noCodeCloud)) {
			entityCache.put(noCodeCloudCacheKey, noCodeCloud);
		}
		return noCodeCloud;
	}

	/**
	 * Follows the same load-on-miss pattern as getNoCodeCloudId, reading bos_devportal_bizapp by
	 * number nocode_sys under its own entity map.
	 */
	public static String getNoCodeSysAppId() {
		Map<Object, Object> entityCache = getEntityCache(NO_CODE_SYS_APP_ID);
		String appId = (String) entityCache.get("id");
		if (StringUtil.isEmpty(appId)) {
			QFilter numberQ = new QFilter("number", "=", "nocode_sys");
			DynamicObject noCodeSysApp = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id",
					new QFilter[] { numberQ });
			if (noCodeSysApp != null) {
				appId = noCodeSysApp.getString("id");
				entityCache.put("id", appId);
			}
		}
		return appId;
	}

	/**
	 * Returns a new HashMap of the cached entries, so callers can change it without touching the
	 * cache, or null when nothing has been put for this entity yet; the values are shared with the
	 * cache.
	 */
	@SuppressWarnings("unchecked")
	public static Map<BasedataItem, Object> getBasePKs(String entityNumber) {
		Map<Object, Object> entityCache = getEntityCache(entityNumber);
		Map<BasedataItem, Object> cacheBasePKs = (Map<BasedataItem, Object>) entityCache.get(TYPE_BASE_PKS);
		if (cacheBasePKs == null) {
			return null;
		}

		return new HashMap<>(cacheBasePKs);
	}

	/**
	 * Makes three passes using one timestamp: it stamps every incoming key in the LRU map, drops
	 * cached keys whose stamp is missing or too old, then adds the incoming pairs whose key and
	 * value are both non-null.
	 */
	protected static void putBasePKs(String entityNumber, Map<BasedataItem, Object> basePKs) {
		Map<Object, Object> entityCache = getEntityCache(entityNumber);

		@SuppressWarnings("unchecked")
		Map<BasedataItem, Object> cacheBasePKs = (Map<BasedataItem, Object>) entityCache.get(TYPE_BASE_PKS);

		@SuppressWarnings("unchecked")
		Map<BasedataItem, Long> lruBasePKs = (Map<BasedataItem, Long>) entityCache.get(LRU_BASE_PKS);

		if (cacheBasePKs == null) {
			cacheBasePKs = new ConcurrentHashMap<>();
			entityCache.put(TYPE_BASE_PKS, cacheBasePKs);
		}

		if (lruBasePKs == null) {
			// Access-ordered LinkedHashMap: both put and get move a key to the newest end, and
			// removeEldestEntry drops the least recently touched key once the size exceeds 10000;
			// the synchronized wrapper is needed because LinkedHashMap is not thread-safe.
			lruBasePKs = Collections.synchronizedMap(new LinkedHashMap<BasedataItem, Long>(BASE_PKS_MAX_SIZE, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(java.util.Map.Entry<BasedataItem, Long> pEldest) {
					return size() > BASE_PKS_MAX_SIZE;
				}
			});
			entityCache.put(LRU_BASE_PKS, lruBasePKs);
		}

		Long timestamp = System.currentTimeMillis();
		// Incoming keys are stamped even when their value is null and later skipped, so an older
		// cached value for such a key stays alive.
		for (BasedataItem item : basePKs.keySet()) {
			lruBasePKs.put(item, timestamp);
		}
		Iterator<BasedataItem> it = cacheBasePKs.keySet().iterator();
		while (it.hasNext()) {
			// A key dropped from the LRU map by the size cap returns null here and is removed as
			// well; the get also counts as an access and moves surviving keys to the newest end.
			// Example: a key stamped at t = 0 and absent from this call's input is 1,860,000 ms
			// old at t = 31 min, above 1,800,000, so it goes, while at exactly 30 min it stays
			// because the check is inclusive.
			Long itemTimestamp = lruBasePKs.get(it.next());
			if (itemTimestamp != null && timestamp - itemTimestamp <= ENTITY_CACHE_TIME_OUT) {
				continue;
			}
			it.remove();
		}

		for (Map.Entry<BasedataItem, Object> entry : basePKs.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				continue;
			}

			cacheBasePKs.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Copies two levels deep, a new outer map and a new inner map per basedata type, so callers
	 * may add or remove entries freely; the DynamicObject values are the cached instances.
	 */
	public static Map<String, Map<Object, DynamicObject>> getBaseOBJs(String entityNumber) {
		Map<Object, Object> entityCache = getEntityCache(entityNumber);

		@SuppressWarnings("unchecked")
		Map<String, Map<Object, DynamicObject>> cacheBaseObjs = (Map<String, Map<Object, DynamicObject>>) entityCache
				.get(TYPE_BASE_OBJ);

		if (cacheBaseObjs == null) {
			return null;
		}

		Map<String, Map<Object, DynamicObject>> baseObjs = new HashMap<>(16);
		for (Map.Entry<String, Map<Object, DynamicObject>> bdType : cacheBaseObjs.entrySet()) {
			baseObjs.put(bdType.getKey(), new HashMap<>(bdType.getValue()));
		}

		return baseObjs;
	}

	/**
	 * Repeats the stamp, prune and add passes of putBasePKs for each basedata type key. One
	 * timestamp map serves all types and is keyed by the inner key alone, so the same key under
	 * two types shares one stamp.
	 */
	public static void putBaseOBJs(String entityNumber, Map<String, Map<Object, DynamicObject>> baseObjs) {
		Map<Object, Object> entityCache = getEntityCache(entityNumber);

		@SuppressWarnings("unchecked")
		Map<String, Map<Object, DynamicObject>> cacheBaseObjs = (Map<String, Map<Object, DynamicObject>>) entityCache
				.get(TYPE_BASE_OBJ);

		@SuppressWarnings("unchecked")
		Map<Object, Long> lruBaseObjs = (Map<Object, Long>) entityCache.get(LRU_BASE_OBJ);

		if (cacheBaseObjs == null) {
			cacheBaseObjs = new ConcurrentHashMap<>(baseObjs.size());
			entityCache.put(TYPE_BASE_OBJ, cacheBaseObjs);
		}
		if (lruBaseObjs == null) {
			lruBaseObjs = Collections.synchronizedMap(new LinkedHashMap<Object, Long>(BASE_PKS_MAX_SIZE, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(java.util.Map.Entry<Object, Long> pEldest) {
					return size() > BASE_OBJ_MAX_SIZE;
				}
			});
			entityCache.put(LRU_BASE_OBJ, lruBaseObjs);
		}

		for (Map.Entry<String, Map<Object, DynamicObject>> bdType : baseObjs.entrySet()) {
			Map<Object, DynamicObject> cacheBDType = cacheBaseObjs.get(bdType.getKey());
			if (cacheBDType == null) {
				cacheBDType = new ConcurrentHashMap<>();
				cacheBaseObjs.put(bdType.getKey(), cacheBDType);
			}

			// Taken again for each type, so each type's age checks are measured from its own
			// moment.
			Long timestamp = System.currentTimeMillis();
			for (Object item : bdType.getValue().keySet()) {
				lruBaseObjs.put(item, timestamp);
			}
			// Only this type's cached keys are pruned; types absent from the input keep their
			// entries until a later put includes them.
			Iterator<Object> it = cacheBDType.keySet().iterator();
			while (it.hasNext()) {
				Long itemTimestamp = lruBaseObjs.get(it.next());
				if (itemTimestamp != null && timestamp - itemTimestamp <= ENTITY_CACHE_TIME_OUT) {
					continue;
				}
				it.remove();
			}

			for (Map.Entry<Object, DynamicObject> entry : bdType.getValue().entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}

				cacheBDType.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * 判断缓存是否超时
	 * 
	 * @param cacheTime 缓存时间
	 * @param timeoutMS 超时毫秒数
	 * @return true：已超时
	 */
	private static boolean isTimeOut(Date cacheTime, long timeoutMS) {
		// Strictly greater than: an entry exactly timeoutMS old still counts as fresh.
		Date now = new Date();
		long offsetMS = now.getTime() - cacheTime.getTime();
		return offsetMS > timeoutMS;
	}

}
