/*
 * Checks and normalizes parsed import bills before they go further. invalidBill walks the list and
 * sends each non-empty bill through mustInputValid, which runs checkValues on the bill's JSON
 * against its column mapping. checkValues both checks and rewrites cells in place: combo display
 * names become stored values, boolean text becomes a Boolean, empty flex entries are reported, and
 * blank required columns are collected in needInput under the bill's row. A bill that fails, or
 * whose check throws, is removed through the iterator, logged, counted as a failure and its row
 * span added to the logger's total. One needInput map serves the whole call and is cleared after a
 * failing bill's messages are written.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class NoCodeImportHelper {

    private static Log log = LogFactory.getLog(NoCodeImportHelper.class);
    /**
     * Words loaded by resource key; a boolean cell whose lower-cased text is in this set becomes
     * true, and any other non-blank text becomes false.
     */
    private static Set<String> TRUE = new HashSet(Arrays.asList(ResManager.loadKDString("是","NoCodeImportHelper_0","bos-nocode-service", new Object[0]),ResManager.loadKDString("真","NoCodeImportHelper_1","bos-nocode-service", new Object[0]),ResManager.loadKDString("勾选","NoCodeImportHelper_2","bos-nocode-service", new Object[0]),ResManager.loadKDString("对","NoCodeImportHelper_3","bos-nocode-service", new Object[0])));

    /**
     * Mutates billdatas so only bills that passed remain; empty bills are neither checked nor
     * removed.
     */
    public static void invalidBill(List<ImportBillData> billdatas, ImportLogger logger) {
        Map<Integer, List<String>> needInput = new HashMap(billdatas.size());
        Iterator<ImportBillData> it = billdatas.iterator();

        while(it.hasNext()) {
            ImportBillData bill = it.next();
            if (!bill.isEmpty()) {
                try {
                    // True means the bill has already been removed and logged, so nothing more is
                    // done for it.
                    if (mustInputValid(logger, needInput, it, bill)) {
                        continue;
                    }
                } catch (Throwable throwable) {
                    // A throw while checking is treated like a failed bill; the import log gets
                    // the throwable itself only when stack trace display is on, otherwise a
                    // generic localized message.
                    log.warn(throwable);
                    if (SystemParamServiceHelper.isShowStackTrace()) {
                        // Exceptions are logged against the start index of the bill that threw.
                        logger.log(bill.getStartIndex(), throwable);
                    } else {
                        logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常,请查看日志分析", "NoCodeImportHelper_4","bos-nocode-service", new Object[0]));
                    }

                    // Removing through the iterator lets the loop keep going without a concurrent
                    // modification error.
                    it.remove();
                    logger.fail();
                    // Row span is inclusive: a bill on rows 4 to 6 counts 6 - 4 + 1 = 3 rows.
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                }
            }
        }

    }



    /**
     * Returns true when checkValues reported any failure (unmatched combo, empty flex entry or
     * missing required value), after removing and counting the bill; returns false and leaves the
     * bill in place otherwise.
     */
    private static boolean mustInputValid(ImportLogger logger, Map<Integer, List<String>> needInput, Iterator<ImportBillData> it, ImportBillData bill) {
        // The index is fixed at the bill's start row, so every message for this bill, including
        // missing fields, is logged against its first row.
        if (!checkValues(bill.getEntityMapping(), bill.getData(), needInput, logger, new ReferenceInteger(bill.getStartIndex()))) {
            if (!needInput.isEmpty()) {
                for (Map.Entry<Integer, List<String>> required : needInput.entrySet()) {
                    // One message per row key with the display names comma-joined, e.g. row 4
                    // missing two fields gives a single line listing both.
                    logger.log(required.getKey(), String.format(ResManager.loadKDString("数据行存在必录项未录入：%s", "NoCodeImportHelper_5", "bos-nocode-service", new Object[]{String.join(",", required.getValue())})));
                }

                // Clearing keeps this bill's missing fields from being reported again with the
                // next failing bill.
                needInput.clear();
            }

            it.remove();
            logger.fail();
            logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false if any column failed, but keeps looping so every problem in the bill is logged
     * in one pass; null data counts as valid.
     */
    private static boolean checkValues(ImportEntityMapping mapping, JSONObject data, Map<Integer, List<String>> needInput, ImportLogger logger, ReferenceInteger index) {
        boolean isValid = true;
        if (data == null) {
            return true;
        } else {
            Object val = null;

            for (Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
                String fieldKey = col.getKey();
                ImportEntityMapping.ColInfo colInfo = col.getValue();
                colInfo.getDisplayName();
                IDataEntityProperty prop = colInfo.getProperty();
                val = data.get(fieldKey);
                // a key present with a null value is skipped
                if (!data.containsKey(fieldKey) || val != null) {
                    // Blank text and empty maps count as no value and fall through to the required
                    // check; anything else is converted by property type.
                    if (!StringUtils.isBlank(val) && (!(val instanceof Map) || !((Map)val).isEmpty())) {
                        if (prop instanceof ComboProp) {
                            List<ValueMapItem> items = ((ComboProp)prop).getComboItems();
                            if (items != null && !items.isEmpty()) {
                                // The cell is cast to String here, and splitting on commas only
                                // matters for multi-select combos.
                                List<String> cellValueSplit = Arrays.asList(((String)val).split(","));
                                List<String> values = new ArrayList();
                                boolean isMulCombo = prop instanceof MulComboProp;

                                // Multi-select keeps each item whose name appears among the parts,
                                // in item order; single-select takes the first item whose name
                                // equals the whole cell. With items A→1 and B→2, cell "B,A" gives
                                // "1,2" for a multi combo but no match for a single combo.
                                for (ValueMapItem item : items) {
                                    if (isMulCombo) {
                                        if (cellValueSplit.contains(item.getName().toString())) {
                                            values.add(item.getValue());
                                        }
                                    } else if (item.getName().toString().equals(val)) {
                                        values.add(item.getValue());
                                        break;
                                    }
                                }

                                // For a multi combo, an error is raised only when no part matched;
                                // parts that matched nothing are dropped.
                                if (StringUtils.isNotBlank(val) && values.isEmpty()) {
                                    logger.log(index.getValue(), prop.getDisplayName() + ResManager.loadKDString("匹配不到下拉选项：", "NoCodeImportHelper_6", "bos-nocode-service", new Object[0]) + val);
                                    isValid = false;
                                }

                                // The cell is replaced by the joined stored values, which is an
                                // empty string when nothing matched.
                                data.put(fieldKey, String.join(",", values));
                            }
                        } else if (prop instanceof BooleanProp) {
                            data.put(fieldKey, TRUE.contains(((String)val).toLowerCase()));
                        } else if (prop instanceof FlexProp && val instanceof Map) {
                            Map<String, Object> flexItem = (Map)val;

                            for (Map.Entry<String, Object> entry : flexItem.entrySet()) {
                                Object flexValueObj = entry.getValue();
                                // Each sub-entry that is an empty map is logged with the column's
                                // display name and the entry key.
                                if (flexValueObj instanceof Map && ((Map)flexValueObj).isEmpty()) {
                                    String msg = colInfo.getDisplayName() + ":\"" + entry.getKey() + "\"";
                                    msg = String.format(ResManager.loadKDString("%s的编码或名称至少填一项", "NoCodeImportHelper_7", "bos-nocode-service", new Object[]{msg}));
                                    logger.log(index.getValue(), msg);
                                    isValid = false;
                                }
                            }
                        }
                    } else if (colInfo.isMustInput()) {
                        // Missing required names pile up under the bill's start row, so one row
                        // can collect several names.
                        List<String> needInputFields = needInput.get(index.getValue());
                        if (needInputFields == null) {
                            needInput.put(index.getValue(), needInputFields = new ArrayList(32));
                        }

                        needInputFields.add(colInfo.getDisplayName());
                        isValid = false;
                    }
                }
            }

            return isValid;
        }
    }
}
