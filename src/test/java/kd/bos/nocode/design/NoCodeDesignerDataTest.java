/*
 * Designs a no-code form through NoCodeDesignerData and checks the runtime side that the saved
 * design yields. designForm takes a blank model from createBlankModel, appends four fixed fields
 * plus any extra field JSON to the model's entity items, saves it, and returns the form number.
 * ExpressionsTest reuses it to build its forms. The test then resolves the runtime entity type by
 * that number and checks each property's class, the table alias and the enabled form record. It
 * also saves, reloads and REST-queries records, including attachment references given by id and by
 * number.
 */
package kd.bos.nocode.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeComboProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.ext.property.NoCodeTextProp;
import kd.bos.nocode.mservice.ExpressionsTest;
import kd.bos.nocode.restapi.servlet.RestApiClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NoCodeDesignerDataTest {

    /** Designs a form with a text, a number, a date and a combo field and the given ones (JSON), as the platform's designer saves it. */
    @SuppressWarnings("unchecked")
    public static String designForm(String number, String... fields) {
        // createBlankModel returns the whole design as nested maps, and the "Items" list inside
        // "entitymeta" is appended to in place, so save sees the added fields.
        NoCodeDesignerData designer = new NoCodeDesignerData();
        Map<String, Object> params = new HashMap<>();
        params.put("id", number);
        params.put("name", "订单");
        params.put("bizappid", "NOCODE_SYS");
        params.put("modelType", "NoCodeModel");
        Map<String, Object> content = designer.createBlankModel(params);
        List<Object> items = ((Map<String, List<Object>>) content.get("entitymeta")).get("Items");
        // The fixed fields take the Ids f1 to f4, and the callers here give their extra fields f5
        // and up.
        items.add(JSON.parseObject("{'_Type_':'NoCodeTextField','Id':'f1','Key':'title','Name':'标题','ParentId':'" + number + "','MaxLength':100}"));
        items.add(JSON.parseObject("{'_Type_':'NoCodeDecimalField','Id':'f2','Key':'amount','Name':'金额','ParentId':'" + number + "'}"));
        items.add(JSON.parseObject("{'_Type_':'NoCodeDateField','Id':'f3','Key':'day','Name':'日期','ParentId':'" + number + "','FormatType':'0'}"));
        // The combo's options map the stored values A and B to the labels 高 and 低, and the later
        // checks expect the label wherever the field's value is shown.
        items.add(JSON.parseObject("{'_Type_':'NoCodeComboField','Id':'f4','Key':'level','Name':'级别','ParentId':'" + number
                + "','CustomContent':{'Ops':[{'Value':'A','Label':{'zh_CN':'高'}},{'Value':'B','Label':{'zh_CN':'低'}}]}}"));
        for (String field : fields) {
            // ParentId is overwritten with the form number, so callers can leave it out of their
            // field JSON.
            items.add(JSON.parseObject(field).fluentPut("ParentId", number));
        }
        Map<String, Object> result = designer.save(content);
        // On a failed save the designer's own message becomes the assertion text.
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        // The number is returned as given, and it serves as the form id for metadata lookups,
        // helpers and REST paths.
        return number;
    }

    @Test
    void savedDesignBuildsTheRuntimeTypeAndItsTable() throws Exception {
        // The extra fields add a user reference, an attachment upload and a rich text field to the
        // four fixed ones.
        MainEntityType type = EntityMetadataCache.getDataEntityType(designForm("designtest",
                "{'_Type_':'NoCodeRefBillField','Id':'f5','Key':'owner','BillEntityIdEx':'bos_user'}",
                "{'_Type_':'NoCodeAttachmentUploadField','Id':'f6','Key':'att'}", "{'_Type_':'NoCodeRichTextField','Id':'f7','Key':'memo'}"));
        assertInstanceOf(NoCodeTextProp.class, type.getProperty("title"));
        assertInstanceOf(NoCodeRefBillProp.class, type.getProperty("owner"));
        assertInstanceOf(NoCodeAttachmentProp.class, type.getProperty("att"));
        assertInstanceOf(NoCodeRichTextProp.class, type.getProperty("memo"));
        assertInstanceOf(NoCodeDecimalProp.class, type.getProperty("amount"));
        assertInstanceOf(NoCodeDateTimeProp.class, type.getProperty("day"));
        // getItemByName turns the stored value A into its label 高.
        assertEquals("高", ((NoCodeComboProp) type.getProperty("level")).getItemByName("A"));
        // The table alias is "t_nc_" followed by the form number.
        assertEquals("t_nc_designtest", type.getAlias());

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("designtest");
        record.set("title", "first");
        // The amount is set as the text "12.5" and read back as a BigDecimal; compareTo ignores
        // any change of scale.
        record.set("amount", "12.5");
        record.set("level", "B");
        // The creator is set to user id 100000, and on reload it becomes a referenced object whose
        // name is 管理员.
        record.set("creator", 100000L);
        SaveServiceHelper.save(new DynamicObject[]{record});
        DynamicObject read = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "designtest");
        assertEquals("first", read.getString("title"));
        assertEquals(0, new BigDecimal("12.5").compareTo(read.getBigDecimal("amount")));
        assertEquals("管理员", read.getDynamicObject("creator").getString("name"));
        // The form's own bos_formmeta record is loaded by the form number and must be enabled.
        assertTrue(BusinessDataServiceHelper.loadSingle("designtest", "bos_formmeta").getBoolean("enabled"));

        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        file.set("number", "a1");
        file.set("name", "合同.pdf");
        SaveServiceHelper.save(new DynamicObject[]{file});
        // The attachment is referenced by its primary key, and after the save its bd_attachment
        // row is expected to carry the status "C".
        ExpressionsTest.save("designtest", Map.of("title", "second", "owner", 100000L, "att", List.of(Map.of("id", file.getPkValue())), "memo", "<p>急</p>"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(file.getPkValue(), "bd_attachment").getString("status"));
        // The URL-encoded filter matches records whose attachment name contains 合同, which only the
        // second saved record has, hence exactly one row.
        JSONArray rows = RestApiClient.rows(RestApiClient.get(null, "/nocode/v2/nocode_sys/designtest?filter="
                + URLEncoder.encode("att CS '合同'", StandardCharsets.UTF_8)));
        // In REST rows the owner comes back as the user's name, each attachment entry carries the
        // file name under fbasedataid, and the rich text keeps its HTML.
        assertEquals(List.of("second", "管理员", "合同.pdf", "<p>急</p>"), List.of(rows.getJSONObject(0).get("title"), rows.getJSONObject(0).get("owner"),
                rows.getJSONObject(0).getJSONArray("att").getJSONObject(0).get("fbasedataid"), rows.getJSONObject(0).get("memo")));
        assertEquals(1, rows.size());
        // An attachment id with no matching row is refused, and the answer names the field, the
        // base data type and the id that was not found.
        String refused = RestApiClient.post(null, "/nocode/v2/nocode_sys/designtest", Map.of("data", List.of(Map.of("att", List.of(Map.of("id", 12345L)))))).toJSONString();
        assertTrue(refused.contains("多选基础资料：att 类型：bd_attachment 条件id：12345 未查找到数据"), refused);
        DynamicObject byNumber = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        byNumber.set("number", "a2");
        SaveServiceHelper.save(new DynamicObject[]{byNumber});
        // Here the attachment is given by its number instead of its id and is resolved all the
        // same.
        ExpressionsTest.save("designtest", Map.of("title", "third", "owner", 100000L, "att", List.of(Map.of("number", "a2"))));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(byNumber.getPkValue(), "bd_attachment").getString("status"), "a file given by number is kept too");
    }
}
