/*
 * Streams the rows of one import sheet and turns them into ImportBillData packets on a queue that
 * the context holds for this url. Row 0 must name the main entity, row 2 holds field names, row 3
 * together with row 2 builds the column mapping, and rows from 4 on are data. Each non-empty data
 * row closes the previous bill and starts a new one; empty rows are only counted against the open
 * bill, and each data row is pushed into the current JSON through the mapping. The fields from
 * dataIndex to currentRow carry state between handleRow calls, so rows must arrive in order.
 * endDocument flushes the last bill and marks parsing complete for the url.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.impt.SheetHandler;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;

import org.xml.sax.SAXException;

public class NoCodeSheetHandler extends SheetHandler {
    private static final String BOS_IMPORT = "bos-import";
    private String url;

    private NoCodeImportContext ctx;
    private MainEntityType mainEntityType;
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    private ImportLogger logger;
    private Map<Integer, String> nameRow;
    private ImportEntityMapping entityMapping;

    /**
     * Zero-based sequence number of bills handed on or failed; it also keys emptyRowsInBillData.
     */
    private int dataIndex = 0;
    /**
     * startRowNum and startEntryRowNum are both set to the first row of the open bill.
     */
    private int startRowNum = 0;
    private int startEntryRowNum = 0;
    /**
     * Set when the mapping reports errors for a row of the open bill; such a bill is counted as
     * failed when it is closed.
     */
    private boolean errorData = false;
    private boolean isNewFormat = true;
    /**
     * True when the header cell in column 0 is empty; the entity name and field-name check then
     * read column 1.
     */
    private boolean hasErrorCol;

    /**
     * JSON of the bill being built; null until the first non-empty data row.
     */
    private JSONObject data;
    /**
     * Last row pushed, passed to push as the previous row; non-null at the end means a bill is
     * still open.
     */
    private ParsedRow currentRow;

    private HeartBeat heartbeat; // 心跳
    private Map<Integer, Integer> emptyRowsInBillData = new HashMap<>(8); // 保存一个单据包包含多少个空行，便于计算

    public NoCodeSheetHandler(NoCodeImportContext ctx, MainEntityType mainEntityType, String url) {
        this.url = url;
        this.ctx = ctx;
        this.mainEntityType = mainEntityType;
        // Queue and logger are looked up per url, so this handler only writes to the ones for its
        // own sheet.
        this.dataQueue = ctx.getDataQueue(url);
        this.logger = ctx.getLogger(url);
    }

    /**
     * 处理行数据
     */
    public void handleRow(ParsedRow row) {
        if (heartbeat != null) {
            heartbeat.refresh(); // 心跳
        }
        int currRowNum = row.getRowNum();
        logger.setRowIndex(currRowNum);
        // Row 0 also records the sheet's row count as the logger's last row index.
        if (currRowNum == 0) {
            logger.setLastRowIndex(this.getRowCount());
            if (row.isEmpty()) {
                // An empty row 0 skips the entity check; buildBill would ignore it anyway.
                return;
            }
            String entityName = row.get(0);
            if (StringUtils.isEmpty(entityName)) {
                entityName = row.get(1);
                hasErrorCol = true;
            }
            // The cell must contain " # " and the text after it must equal the entity name
            // ignoring case, e.g. "X # sales" matches an entity named "SALES", while text without
            // the separator fails.
            if (entityName == null || (!entityName.contains(" # ")
                    || !this.mainEntityType.getName().equalsIgnoreCase(entityName.split(" # ", -1)[1]))) {
                // Before aborting, a packet is queued (data is still null here) and the url is
                // marked complete.
                this.addBillData(new ImportBillData(data, startRowNum, currRowNum));
                ctx.setResolveComplete(url);
                throw new KDBizException(ResManager.loadKDString("数据模板与单据不匹配，导入失败！数据：", "NoCodeSheetHandler_0", BOS_IMPORT, new Object[0])+ entityName);
            }
        }
        if (currRowNum == 2) {
            this.nameRow = row.getData();
            isNewFormat = !nameRow.get(hasErrorCol ? 1 : 0).contains(" # ");
        }
        this.buildBill(row);
    }

    private void addBillData(ImportBillData billData) {
        try {
            // Waits up to ten minutes for queue space; a timeout or interruption surfaces as
            // KDBizException, and a business exception keeps its own message.
            if (!this.dataQueue.offer(billData, 10, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("导入数据的缓存池异常", "NoCodeSheetHandler_1", BOS_IMPORT, new Object[0]));
            }
        } catch (Throwable e) {
            throw new KDBizException(e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("解析线程异常", "NoCodeSheetHandler_2", BOS_IMPORT, new Object[0]));
        }
    }

    private void buildBill(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (currRowNum == 3) {
            // Column mapping comes from the field-name row (row 2) and this row.
            this.entityMapping = ImportEntityMapping.create(this.mainEntityType, this.nameRow, row.getData());

            // reference, multi-reference and image columns are not imported
            Collection<ImportEntityMapping.ColInfo> colInfos = this.entityMapping.getCols().values();
            Collection<ImportEntityMapping.ColInfo> needDelBaseDataInfos = new ArrayList<>();
            Iterator<ImportEntityMapping.ColInfo> colIt = colInfos.iterator();
            ImportEntityMapping.ColInfo colInfo;
            IDataEntityProperty property;
            while (colIt.hasNext()) {
                colInfo = colIt.next();
                property = colInfo.getProperty();
                if (property instanceof NoCodeRefBillProp
                        || property instanceof NoCodeMulRefBillProp
                        || property instanceof NoCodeMulRefBillField
                        || property instanceof NoCodeImageProp
                ) {
                    needDelBaseDataInfos.add(colInfo);
                }
            }
            // Removing from the map's values view drops these columns from the mapping, so push
            // and later checks skip them.
            colInfos.removeAll(needDelBaseDataInfos);
        } else if (currRowNum > 3) {
            // Empty rows are not pushed, and currentRow keeps pointing at the last non-empty row.
            if (!this.addNewBillData(row)) {
                return;
            }
            // Per-row mapping errors are logged on that row joined by full-width semicolons, and
            // they mark the whole bill as failed.
            List<String> errMsg = this.entityMapping.push(this.currentRow, row, this.data != null ? this.data : new JSONObject());
            if (!errMsg.isEmpty()) {
                this.errorData = true;
                this.logger.log(currRowNum, String.join("；", errMsg) + "；");
            }
            this.currentRow = row;
        }
    }

    /**
     * Example: a bill starting at row 4 followed by empty rows 5 and 6 and a non-empty row 7 is
     * queued as rows 4 to 6 with two empty rows and dataIndex 0; row 7 then opens bill 1.
     */
    private boolean addNewBillData(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (this.entityMapping.isEntityEmpty(row.getData())) {
            if (this.data != null) {
                this.emptyRowsInBillData.merge(this.dataIndex, 1, Integer::sum);
            }
            return false;
        } else {
            if (this.data != null) {
                // A failed bill in mid-sheet is not queued, only counted as a failure and ticked.
                if (this.errorData) {
                    this.logger.fail().tick();
                } else {
                    ImportBillData billData = new ImportBillData(this.data, this.startEntryRowNum, currRowNum - 1, this.entityMapping);

                    billData.setDataIndex(this.dataIndex);
                    billData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
                    billData.setEmptyRowNum(this.emptyRowsInBillData.getOrDefault(this.dataIndex, 0));
                    this.addBillData(billData);
                }
                this.errorData = false;
                ++this.dataIndex;
            }
            this.data = new JSONObject();
            this.startRowNum = currRowNum;
            this.startEntryRowNum = currRowNum;

            return true;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        setInterrupt(this.currentRow != null);
        if (this.currentRow != null) {
            ImportBillData lastBillData;
            int currRowNum = currentRow.getRowNum();
            // A failed last bill is still queued, with empty JSON and no mapping, so its row span
            // reaches the consumer.
            if (this.errorData) {
                this.logger.fail().tick();
                lastBillData = new ImportBillData(new JSONObject(), this.startRowNum, currRowNum);
            } else {
                // The range ends at the last non-empty row; trailing empty rows are left out of
                // the range but still counted in the empty-row total.
                lastBillData = new ImportBillData(this.data, this.startRowNum, currRowNum, this.entityMapping);
            }

            lastBillData.setDataIndex(this.dataIndex);
            lastBillData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
            lastBillData.setEmptyRowNum(this.emptyRowsInBillData.getOrDefault(this.dataIndex, 0));
            this.addBillData(lastBillData);
        }

        // Completion and progress are reported even when no data row was read.
        ctx.setResolveComplete(url);
        ctx.feedbackProgress(0, this.logger, null);
    }


}
