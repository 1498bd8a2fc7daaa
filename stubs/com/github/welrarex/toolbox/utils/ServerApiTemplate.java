package com.github.welrarex.toolbox.utils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's common library (not served by any registry): asks a server's endpoint over HTTP
 * (GET, the parameters in the query, the ak as the header "ak") and gives back the body; on any failure it
 * logs and gives back null.
 */
public final class ServerApiTemplate {
    private static final Logger log = LoggerFactory.getLogger(ServerApiTemplate.class);
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    private ServerApiTemplate() {
    }

    public static <T> T invoke(Class<T> type, String endpoint, String ak, Map<String, String> params, Map<String, String> headers) {
        try {
            String query = params.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint + (endpoint.contains("?") ? "&" : "?") + query))
                    .timeout(Duration.ofSeconds(5)).header("ak", ak);
            headers.forEach(request::header);
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                log.error("Server api {} answered HTTP {}", endpoint, response.statusCode());
                return null;
            }
            return type.cast(response.body());
        } catch (Exception e) {
            log.error("Server api {} failed: {}", endpoint, e.toString());
            return null;
        }
    }
}
