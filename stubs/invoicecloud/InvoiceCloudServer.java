// Stand-in for the invoice cloud, an outside server: a small HTTP server on loopback, at the address of the
// setting "invoicecloud.address" (a system property, 127.0.0.1:0 by default). It keeps the invoices collected
// into it and what the ERP sends: invoice updates and releases, vouchers. Each answer is JSON with errcode
// "0000" or an error code and a description.
package invoicecloud;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InvoiceCloudServer {

    private static final Map<String, JSONObject> INVOICES = new ConcurrentHashMap<>();

    private final HttpServer server;

    private final String clientId;

    private final String clientSecret;

    /** Starts the cloud; it accepts requests carrying these credentials. */
    public InvoiceCloudServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        String[] address = System.getProperty("invoicecloud.address", "127.0.0.1:0").split(":");
        server = HttpServer.create(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 0);
        server.createContext("/invoice/update", exchange -> answer(exchange, body -> {
            JSONObject invoice = invoice(body.getString("serialNo"));
            invoice.put("billNo", body.getString("billNo"));
            invoice.put("expenseId", body.getString("expenseId"));
            invoice.put("locked", true);
        }));
        server.createContext("/invoice/release", exchange -> answer(exchange, body -> {
            JSONObject invoice = invoice(body.getString("serialNo"));
            invoice.remove("billNo");
            invoice.remove("expenseId");
            invoice.put("locked", false);
        }));
        server.createContext("/voucher/save", exchange -> answer(exchange, body -> {
            for (Object serialNo : body.getJSONArray("serialNoArray")) {
                invoice((String) serialNo);
            }
            for (Object serialNo : body.getJSONArray("serialNoArray")) {
                ((List<Object>) INVOICES.get(serialNo).computeIfAbsent("vouchers", k -> new ArrayList<>())).add(body.get("voucherInfo"));
            }
        }));
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Collects an invoice into the cloud (serialNo, invoiceCode, invoiceNo, invoiceType, buyerTaxNo, totalAmount). */
    public static void collect(JSONObject invoice) {
        INVOICES.put(invoice.getString("serialNo"), invoice);
    }

    /** The cloud's invoice with that serial number, with what the ERP sent for it; null when none. */
    public static JSONObject getInvoice(String serialNo) {
        return INVOICES.get(serialNo);
    }

    private static JSONObject invoice(String serialNo) {
        JSONObject invoice = INVOICES.get(serialNo);
        if (invoice == null) {
            throw new IllegalArgumentException("发票流水号" + serialNo + "不存在");
        }
        return invoice;
    }

    private interface Handler {
        void handle(JSONObject body);
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        JSONObject answer = new JSONObject();
        if (!clientId.equals(exchange.getRequestHeaders().getFirst("client_id"))
                || !clientSecret.equals(exchange.getRequestHeaders().getFirst("client_secret"))) {
            answer.put("errcode", "0401");
            answer.put("description", "认证失败");
        } else {
            try {
                handler.handle(JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                answer.put("errcode", "0000");
                answer.put("description", "操作成功");
            } catch (IllegalArgumentException e) {
                answer.put("errcode", "1001");
                answer.put("description", e.getMessage());
            }
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
