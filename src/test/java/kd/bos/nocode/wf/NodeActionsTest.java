/*
 * Runs NoCodeWfService node actions against records saved in fresh forms made by the
 * ExpressionsTest helpers. Each action takes a list holding one parameter map and a list of output
 * definitions. The parameter map usually names the process's record (entityNumber or formId
 * together with businessKey), so that ${model.x} expressions resolve against that record. The
 * action returns a map keyed by output number plus status keys such as QueryResult, QueryDataSet,
 * RequestStatus or StatusCode. Writes are checked by loading the records back. The API test runs
 * two local JDK servers, a plain one that echoes the request and a TLS one with a newly generated
 * self-signed key, and stops both in finally.
 */
package kd.bos.nocode.wf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.mservice.ExpressionsTest;
import kd.bos.nocode.restapi.servlet.RestApiClient;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/**
 * Workflow node actions through the service lookup, on an order (the process's record) and customers
 * saved through the save route.
 */
class NodeActionsTest {
    /**
     * Fetched once and shared by all tests in the class.
     */
    private static final NoCodeWfService WF = (NoCodeWfService) ServiceFactory.getService(NoCodeWfService.class);

    /** A mutable map of the keys and values. */
    private static Map<String, Object> map(Object... kv) {
        // A HashMap rather than Map.of, so tests can put or replace keys afterwards; an odd
        // argument count throws at kv[i + 1].
        Map<String, Object> ret = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            ret.put((String) kv[i], kv[i + 1]);
        }
        return ret;
    }

    private static List<Map<String, Object>> outs(String... numbers) {
        // Declares each named output as text; the list is an ArrayList and so can be changed.
        return Arrays.stream(numbers).map(n -> map("number", n, "type", "text")).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The id goes through toString, so both a long and a String id from a comma list work.
     */
    private static BigDecimal amount(String form, Object id) {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), form).getBigDecimal("amount");
    }

    /**
     * Joins with commas, the form used by QueryDataSet and by multi-key parameters, for example
     * ids(5, 7) gives "5,7".
     */
    private static String ids(long... ids) {
        return Arrays.stream(ids).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    @Test
    void queriesByReferenceFilterOpenApiAndStartNodeFilter() throws Exception {
        String order = ExpressionsTest.form("ord");
        String cust = ExpressionsTest.form("cus");
        long[] c = ExpressionsTest.save(cust, Map.of("title", "c1", "amount", 10), Map.of("title", "c2", "amount", 10),
                Map.of("title", "c3", "amount", 20));
        // The order's title holds c3's id as text, so the reference field ${model.title} below
        // resolves to c3.
        long o = ExpressionsTest.save(order, Map.of("title", String.valueOf(c[2]), "amount", 10))[0];
        Map<String, Object> bill = map("entityNumber", order, "businessKey", String.valueOf(o));

        // With queryNumber one, the fields of the single referenced record come back; amount is
        // "20" as a string because outs declares every output as text.
        Map<String, Object> one = WF.queryByRela(List.of(map("relaFormId", cust, "refbillField", "${model.title}", "queryNumber", "one",
                "entityNumber", order, "businessKey", String.valueOf(o))), outs("title", "amount"));
        assertEquals(List.of("c3", "20"), List.of(one.get("title"), one.get("amount")));
        assertEquals("HasData", one.get("QueryResult"));
        // refbillField may also be a literal comma list of ids; multi returns their ids joined in
        // that order.
        Map<String, Object> many = WF.queryByRela(List.of(map("relaFormId", cust, "refbillField", ids(c[0], c[1]), "queryNumber", "multi",
                "entityNumber", order, "businessKey", String.valueOf(o))), outs("QueryDataSet"));
        assertEquals(ids(c[0], c[1]), many.get("QueryDataSet"));

        // The filter's value is itself a JSON string holding fieldValue, hence the two levels of
        // escaping; ${model.amount} resolves to the order's 10, which c1 and c2 match.
        String sameAmount = "[{\"fieldName\":\"amount\",\"compareType\":\"EQ\",\"value\":\"[{\\\"fieldValue\\\":\\\"${model.amount}\\\"}]\"}]";
        Map<String, Object> byFilter = map("formId", cust, "filter", JSON.parseArray(sameAmount), "topNumber", 10, "queryNumber", "one");
        byFilter.putAll(bill);
        // With no orderby, one returns c2, the later saved of the two matches, as the message
        // says: newest first.
        assertEquals("c2", WF.queryByFilter(List.of(byFilter), outs("title")).get("title"), "the newest first");
        byFilter.put("queryNumber", "multi");
        // Sorting by title ascending turns the multi result into c1,c2.
        byFilter.put("orderby", List.of(map("number", "title", "isAsc", true)));
        assertEquals(ids(c[0], c[1]), WF.queryByFilter(List.of(byFilter), outs("QueryDataSet")).get("QueryDataSet"));
        byFilter.put("queryNumber", "one");
        // With compare type BT against a literal 20, no customer is expected to match, so
        // QueryResult is NonData.
        byFilter.put("filter", JSON.parseArray(sameAmount.replace("EQ", "BT").replace("${model.amount}", "20")));
        assertEquals("NonData", WF.queryByFilter(List.of(byFilter), outs("title")).get("QueryResult"));

        Map<String, Object> byApi = map("apiId", "list", "formId", cust, "apiFilter", JSON.parseArray(sameAmount), "queryNumber", "multi",
                "topNumber", 5);
        byApi.putAll(bill);
        // The list API with the same filter is expected to return c2,c1, newest first, unlike the
        // title-sorted filter query above.
        assertEquals(ids(c[1], c[0]), WF.queryByApi(List.of(byApi), outs("QueryDataSet")).get("QueryDataSet"));
        byApi.put("queryNumber", "one");
        assertEquals("c2", WF.queryByApi(List.of(byApi), outs("title")).get("title"));

        // Expects two rows, the first being c3 (amount 20 under descending order), with the userId
        // string "100000" returned as initiator in the form of a long.
        List<Map<String, Object>> starts = WF.queryStartNodeFormData(map("entityNumber", cust, "userId", "100000", "topNumber", 2,
                "orderby", List.of(map("number", "amount", "isAsc", false)),
                "filter", List.of(map("fieldName", "amount", "compareType", "BQ", "value", List.of(map("fieldValue", "10"))))));
        assertEquals(List.of(c[2], 100000L), List.of(starts.get(0).get("businessKey"), starts.get(0).get("initiator")));
        assertEquals(2, starts.size());
    }

    @Test
    void calculatesUpdatesAndCreatesRecords() throws Exception {
        String order = ExpressionsTest.form("ord");
        String cust = ExpressionsTest.form("cus");
        long[] c = ExpressionsTest.save(cust, Map.of("title", "c1", "amount", 1), Map.of("title", "c2", "amount", 2));
        long o = ExpressionsTest.save(order, Map.of("title", "vip", "amount", 10))[0];
        String key = String.valueOf(o);

        // 10 / 3 is expected as 3.33, so the text after @@ plays no part in the result and the
        // quotient keeps two decimals.
        Map<String, Object> calc = WF.calc(List.of(map("expression", "${model.amount} / 3@@金额的三分之一", "formId", order, "businessKey", key)),
                List.of(map("number", "r", "type", "number")));
        assertEquals(new BigDecimal("3.33"), calc.get("r"));
        // With a target, the result is written into the record's field: 10 + 1 = 11.
        WF.calc(List.of(map("expression", "${model.amount} + 1", "formId", order, "businessKey", key, "target", "amount")),
                List.of(map("number", "target", "type", "number")));
        // compareTo ignores scale, so 11 matches however many decimals the stored amount has.
        assertEquals(0, new BigDecimal(11).compareTo(amount(order, o)), "the assignment writes the record");

        ProcessModel model = new ProcessModel();
        model.setName(new kd.bos.dataentity.entity.LocaleString("p"));
        // The saved process's id is passed as triggerProcess, so updated records should start
        // instances of it.
        Long modelId = NoCodeWorkflowServiceHelper.saveProcess(model);
        Map<String, Object> update = map("businessFormId", order, "businessKey", key, "refFormId", cust, "pkId", c[0],
                "triggerProcess", String.valueOf(modelId), "expression", "${model.title}", "set", "title");
        assertEquals("vip", WF.updateBill(List.of(update), outs()).get("title"));
        assertEquals("vip", BusinessDataServiceHelper.loadSingle(c[0], cust).getString("title"));
        // pkId may be a comma list. The order's amount is now 11, so 11 * 2 = 22 is written into
        // both c1 and c2.
        update.put("pkId", ids(c[0], c[1]));
        update.put("expression", "${model.amount} * 2");
        update.put("set", "amount");
        assertEquals(ids(c[0], c[1]), WF.updateBill(List.of(update), outs()).get("QueryDataSet"));
        assertEquals(0, new BigDecimal(22).compareTo(amount(cust, c[1])));
        QFilter runs = new QFilter("modelid", "=", modelId);
        // Polls up to 50 times at 20 ms until three instances exist (one from the first update,
        // two from the second), since they may not be visible at once.
        for (int i = 0; i < 50 && QueryServiceHelper.query("wf_procinst", "id", new QFilter[]{runs}).size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, QueryServiceHelper.query("wf_procinst", "id", new QFilter[]{runs}).size(), "each updated record starts the process");

        // Creates one customer with the order's title copied; the returned map holds the new
        // record's id.
        Map<String, Object> created = WF.newBill(List.of(map("businessFormId", order, "businessKey", key, "refFormId", cust,
                "expression", "${model.title}", "set", "title")), outs());
        assertEquals("vip", BusinessDataServiceHelper.loadSingle(created.get("id"), cust).getString("title"));
        String info = "multiRefBillInfo:" + JSON.toJSONString(Map.of("formId", cust, "propertyName", "amount", "value", "loop"));
        // Loop mode with loopby creates one record per listed key; the amount is copied from each
        // looped customer, both of which are now 22.
        Map<String, Object> loop = WF.newBill(List.of(map("businessFormId", order, "businessKey", key, "refFormId", cust,
                "newMode", "loop", "loopby", ids(c[0], c[1]), "expression", info, "set", "amount")), outs());
        List<BigDecimal> amounts = Arrays.stream(loop.get("QueryDataSet").toString().split(",")).map(id -> amount(cust, id))
                .map(BigDecimal::stripTrailingZeros).collect(Collectors.toList());
        assertEquals(List.of(new BigDecimal(22), new BigDecimal(22)), amounts, "one record per looped key, amount copied");

        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("wf_nocode_trigger");
        // The entity number is suffixed with x so that only this trigger row matches the delete
        // and the query after it.
        trigger.set("entitynumber", order + "x");
        trigger.set("businesskey", key);
        SaveServiceHelper.save(new DynamicObject[]{trigger});
        WF.deleteWfInfoByEntityNumberAndBusinessKey(order + "x", key);
        assertTrue(QueryServiceHelper.query("wf_nocode_trigger", "id", new QFilter[]{new QFilter("entitynumber", "=", order + "x")}).isEmpty());
    }

    @Test
    void invokesApisAndBuildsCustomJson() throws Exception {
        // Port 0 picks a free port. /list answers three fixed rows, the third without qty. Any
        // other path echoes the query, body and Content-Type, with a nested data.n of 7;
        // String.valueOf turns a missing query or header into "null".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            String answer = path.equals("/list") ? "[{\"name\":\"a\",\"qty\":\"1\"},{\"name\":\"b\",\"qty\":\"2\"},{\"name\":\"c\"}]"
                    : JSON.toJSONString(Map.of("query", String.valueOf(ex.getRequestURI().getQuery()), "body", body,
                    "type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), "data", Map.of("n", 7)));
            // Every answer carries X-Token, which the response-header parameter below reads.
            ex.getResponseHeaders().add("X-Token", "t1");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        Path store = Files.createTempDirectory("tls").resolve("server.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.toString(), "-storepass",
                "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(store.toFile(), "secret".toCharArray()), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the JDK use its defaults.
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer selfSigned = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        selfSigned.setHttpsConfigurator(new HttpsConfigurator(tls));
        selfSigned.createContext("/", ex -> {
            // A length of -1 sends the 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        selfSigned.start();
        try {
            String cust = ExpressionsTest.form("cus");
            long[] c = ExpressionsTest.save(cust, Map.of("title", "c1"), Map.of("title", "c2"));
            // The api form gets an extra multi-select reference field, refs, pointing at the
            // customer form.
            String order = ExpressionsTest.form("api", "{'_Type_':'NoCodeMulRefBillField','Id':'f5','Key':'refs','BillEntityIdEx':'" + cust
                    + "','MultiSelect':true}");
            // refs is saved as c2,c1; the custom JSON below is expected to keep this order.
            String key = String.valueOf(ExpressionsTest.save(order, Map.of("title", "bob", "amount", 3, "refs", ids(c[1], c[0])))[0]);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Builds the responseParams JSON array: four body values (data.n is a nested path),
            // each followed by a comma, then X-Token from the response header, which closes the
            // array.
            String params = Arrays.stream(new String[]{"query", "body", "type", "data.n"})
                    .map(n -> "{\"name\":\"" + n + "\",\"responseType\":\"body\"},").collect(Collectors.joining("", "[", ""))
                    + "{\"name\":\"X-Token\",\"responseType\":\"responseHeader\"}]";
            // Both the URL and the header hold ${model.title}, which resolves to bob.
            Map<String, Object> call = map("entityNumber", order, "businessKey", key, "method", "get", "url", base + "/one?who=${model.title}",
                    "requestHeader", "[{\"name\":\"X-Who\",\"value\":\"${model.title}\"}]", "queryNumber", "single", "timeout", "5",
                    "responseParams", params);
            Map<String, Object> got = WF.invokeApi(List.of(call), outs("query", "data.n", "X-Token", "StatusCode"));
            // StatusCode comes back as the integer 200, and RequestStatus as 成功.
            assertEquals(List.of("who=bob", "7", "t1", 200, "成功"),
                    List.of(got.get("query"), got.get("data.n"), got.get("X-Token"), got.get("StatusCode"), got.get("RequestStatus")));
            call.put("method", "post");
            // With json enctype, the template is resolved and sent as the raw body.
            call.put("requestBody", JSON.toJSONString(Map.of("enctype", "json", "json", "{\"t\":\"${model.title}\"}")));
            assertEquals("{\"t\":\"bob\"}", WF.invokeApi(List.of(call), outs("body")).get("body"));
            // With formData enctype, the request becomes multipart, so the echoed body is checked
            // for a part named k holding bob.
            call.put("requestBody", JSON.toJSONString(Map.of("enctype", "formData", "formData", List.of(Map.of("name", "k", "value", "${model.title}")))));
            got = WF.invokeApi(List.of(call), outs("body", "type"));
            assertTrue(got.get("type").toString().startsWith("multipart/form-data")
                    && got.get("body").toString().contains("name=\"k\"\r\n\r\nbob\r\n"), got.toString());

            // Creates an app through the REST save route and reads its id from
            // response.data.result[0].
            String appId = ((JSONObject) RestApiClient.post(null, "/nocode/v2/nocode_sys/bos_devportal_bizapp", Map.of("data",
                    List.of(Map.of("name", "接口应用", "image", "a.png")))).getJSONObject("response").getJSONObject("data")
                    .getJSONArray("result").get(0)).getString("id");
            // A multi call with appId and procInstId stores the returned rows in a temporary form,
            // whose columns take their types and names from fieldType and fieldName.
            Map<String, Object> list = map("entityNumber", order, "businessKey", key, "appId", appId, "method", "get", "url", base + "/list",
                    "requestHeader", "[]", "queryNumber", "multi", "timeout", "5", "topNumber", 2, "procInstId", 77L,
                    "responseParams", "[{\"name\":\"name\",\"responseType\":\"body\",\"fieldType\":\"text\",\"fieldName\":\"名称\"},"
                    + "{\"name\":\"qty\",\"responseType\":\"body\",\"fieldType\":\"number\",\"fieldName\":\"数量\"}]");
            got = WF.invokeApi(List.of(list), outs());
            // billEntityId names that temporary form; QueryDataSet lists its new record ids, only
            // a and b because topNumber is 2.
            String tmpForm = (String) got.get("billEntityId");
            List<String> names = Arrays.stream(got.get("QueryDataSet").toString().split(","))
                    .map(id -> BusinessDataServiceHelper.loadSingle(Long.valueOf(id), tmpForm).getString("name")).collect(Collectors.toList());
            assertEquals(List.of("a", "b"), names, "the rows up to topNumber go into the temporary form");
            // The temporary form is expected to be recorded in bos_nocode_tmpform against process
            // instance 77.
            assertTrue(QueryServiceHelper.exists("bos_nocode_tmpform", new QFilter[]{new QFilter("entityNumber", "=", tmpForm),
                    new QFilter("procInstId", "=", 77L)}));

            Map<String, Object> auth = map("entityNumber", order, "businessKey", key, "apiMode", "auth", "authMode", "basicAuth",
                    "username", "u", "password", "${model.title}", "url", base, "requestHeader", "[]", "timeout", "5");
            // The password ${model.title} resolves to bob, so the token is "Basic " plus the
            // base64 of "u:bob", which is dTpib2I=.
            assertEquals("Basic dTpib2I=", WF.invokeApi(List.of(auth), outs()).get("BASIC_AUTH_TOKEN"));
            // Nothing is expected to listen on port 1, so the call fails and gives no body output.
            call.put("url", "http://127.0.0.1:1/none");
            assertNull(WF.invokeApi(List.of(call), outs("body")).get("body"), "a failed call gives only its status");
            // The TLS server's self-signed certificate is not in the JDK trust store, so the call
            // is expected to fail.
            call.put("url", "https://127.0.0.1:" + selfSigned.getAddress().getPort() + "/");
            assertEquals("失败", WF.invokeApi(List.of(call), outs()).get("RequestStatus"), "a certificate the JDK does not trust is refused");

            // A constant root object with children who and n, and items: a multi reference over
            // refs whose child t is taken from each referenced record's title.
            String source = "[{\"value\":{\"type\":\"constant\"},\"children\":[{\"name\":\"who\",\"value\":{\"type\":\"var\",\"value\":\"${model.title}\",\"config\":{\"fieldType\":\"text\"}}},"
                    + "{\"name\":\"n\",\"value\":{\"type\":\"var\",\"value\":\"${model.amount}\",\"config\":{\"fieldType\":\"number\"}}},"
                    + "{\"name\":\"items\",\"value\":{\"type\":\"var\",\"value\":\"${model.refs}\",\"config\":{\"fieldType\":\"NoCodeMulRefBillField\",\"multi\":true,\"valueVarKey\":\"refs\"}},"
                    + "\"children\":[{\"name\":\"t\",\"value\":{\"type\":\"var\",\"value\":\"${model.refs.title}\",\"config\":{\"fieldType\":\"text\",\"parentKey\":\"refs\"}}}]}]}]";
            JSONObject json = JSON.parseObject((String) WF.parseCustomJson(List.of(map("sourceData", source, "entityNumber", order,
                    "businessKey", key)), outs()).get("CustomJson"));
            assertEquals("bob", json.getString("who"));
            assertEquals(0, new BigDecimal(3).compareTo(json.getBigDecimal("n")));
            // The items follow the saved refs order, c2 then c1.
            assertEquals("[{\"t\":\"c2\"},{\"t\":\"c1\"}]", json.getString("items"), "one item per referenced record");
        } finally {
            // Stop with no delay in finally, so both servers close even when an assertion fails.
            server.stop(0);
            selfSigned.stop(0);
        }
    }
}
