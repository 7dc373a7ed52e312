/*
 * Base for invoice-cloud calls. A subclass supplies the configuration, an endpoint path and a
 * request object, and execute posts that object as JSON to the base URL plus the path, with the
 * client id and secret as headers. The raw response text is returned unparsed. Connection and
 * interruption failures become an errcode "9999" answer in the same errcode/description shape.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

/**
 * 发票云接口调用：以配置的地址和凭证向发票云发送 JSON 请求，返回发票云的 JSON 应答
 */
public abstract class AbstractActionXh {

    /**
     * One client is shared by every action and thread, with a 10 second connect timeout; each
     * request adds a 30 second overall timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final InvoiceCloudCfg config;

    private final String path;

    private final Object body;

    /**
     * @param path 接口路径
     * @param body 请求内容
     */
    protected AbstractActionXh(InvoiceCloudCfg config, String path, Object body) {
        this.config = config;
        this.path = path;
        this.body = body;
    }

    /**
     * @return 发票云的应答；无法连接时为错误码 "9999" 的应答
     */
    public String execute() {
        // The URL is plain concatenation, so a url ending in '/' gives a double slash before paths
        // such as "/invoice/update". A non-2xx status is not treated as failure: its body is
        // returned as is.
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.getUrl() + path))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=utf-8")
                .header("client_id", config.getClientId())
                .header("client_secret", config.getClientSecret())
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body), StandardCharsets.UTF_8))
                .build();
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (IOException e) {
            return failure(e.toString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when send threw, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            return failure(e.toString());
        }
    }

    private static String failure(String description) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", "9999");
        answer.put("description", description);
        return answer.toJSONString();
    }
}
