/*
 * Stand-in for the shop's server, which can't be had here: answers the pay API that the app calls, and a page
 * with a link for each payment, each reply computed from its request. Listens on 127.0.0.1 and prints its port.
 * Run: java stubs/ShopServer.java PORT   (0 takes a free port)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.stream.Collectors;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the pay API with a JSON envelope (code 10000 with a result, or 400 with a message) built
 * from the query's pay_sn and payment_code, and serves a page linking both payment codes. Unlike a
 * real Alipay order string, the one built here carries a timestamp in epoch seconds instead of
 * Alipay's yyyy-MM-dd HH:mm:ss text, and it is signed with an RSA key made afresh at each start,
 * so Alipay cannot verify it.
 */
public class ShopServer {
    static final String WECHAT_KEY = "shop-server-key";
    static PrivateKey alipayKey;

    public static void main(String[] args) throws Exception {
        alipayKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/Memberpayment/pay", ex -> reply(ex, "application/json", pay(ex)));
        server.createContext("/wap/index.html", ex -> {
            String link = "<p><a href=\"/api/Memberpayment/pay?pay_sn=" + System.currentTimeMillis() + "&payment_code=";
            reply(ex, "text/html", link + "alipay_app\">Alipay</a>" + link + "wxpay_app\">WeChat Pay</a>");
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static String pay(HttpExchange ex) {
        Map<String, String> query = new TreeMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        String sn = query.get("pay_sn"), code = query.get("payment_code"), time = "" + System.currentTimeMillis() / 1000;
        if (sn == null || sn.isEmpty()) return failure("pay_sn missing");
        TreeMap<String, String> fields = new TreeMap<>();
        try {
            if ("alipay_app".equals(code)) {
                fields.put("app_id", "2021000000000000");
                fields.put("biz_content", "{\"out_trade_no\":\"" + sn + "\",\"total_amount\":\"0.01\",\"subject\":\"order "
                        + sn + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}");
                fields.put("charset", "utf-8");
                fields.put("method", "alipay.trade.app.pay");
                fields.put("sign_type", "RSA2");
                fields.put("timestamp", time);
                fields.put("version", "1.0");
                Signature rsa = Signature.getInstance("SHA256withRSA");
                rsa.initSign(alipayKey);
                rsa.update(join(fields, false).getBytes(UTF_8));
                fields.put("sign", Base64.getEncoder().encodeToString(rsa.sign()));
                return success("{\"content\":\"" + join(fields, true) + "\"}");
            }
            if ("wxpay_app".equals(code)) {
                fields.put("appid", "WECHAT_APP_ID");
                fields.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
                fields.put("package", "Sign=WXPay");
                fields.put("partnerid", "1900000000");
                fields.put("prepayid", "wx" + sn);
                fields.put("timestamp", time);
                byte[] md5 = MessageDigest.getInstance("MD5").digest((join(fields, false) + "&key=" + WECHAT_KEY).getBytes(UTF_8));
                fields.remove("package");
                fields.put("sign", String.format("%032X", new BigInteger(1, md5)));
                return success(fields.entrySet().stream().map(e -> "\"" + e.getKey() + "\":\"" + e.getValue() + "\"")
                        .collect(Collectors.joining(",", "{", "}")));
            }
            return failure("payment_code not served: " + code);
        } catch (Exception e) {
            return failure(e.getClass().getSimpleName());
        }
    }

    static String join(Map<String, String> fields, boolean encode) {
        return fields.entrySet().stream().map(e -> e.getKey() + "=" + (encode ? URLEncoder.encode(e.getValue(), UTF_8) : e.getValue()))
                .collect(Collectors.joining("&"));
    }

    static String success(String result) {
        return "{\"code\":10000,\"message\":\"\",\"result\":" + result + "}";
    }

    static String failure(String message) {
        return "{\"code\":400,\"message\":\"" + message.replace("\"", "") + "\",\"result\":null}";
    }

    static void reply(HttpExchange ex, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
