/*
 * Sends authenticated JSON calls to the panel's plug-in API and returns the reply parsed as a JSON
 * object. get and post both start from request, which joins the base url with the path and adds
 * the Bearer key and a User-Agent carrying the version. send then runs the request on the one
 * shared HttpClient and turns any non-2xx status into an IOException that carries the panel's
 * error text.
 */
package uz.elitehost.store;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Do'kon panelining plagin API'si: JSON so'rov, Bearer kalit, JSON javob. */
final class ApiClient {

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String url;
    private final String key;
    private final String version;

    ApiClient(String url, String key, String version) {
        this.url = url; this.key = key; this.version = version;
    }

    JsonObject get(String path) throws IOException, InterruptedException {
        return send(request(path).GET());
    }

    JsonObject post(String path, JsonObject body) throws IOException, InterruptedException {
        return send(request(path).header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private HttpRequest.Builder request(String path) {
        // Javob kelmasa ham vazifa abadiy kutib qolmaydi.
        return HttpRequest.newBuilder(URI.create(url + path)).timeout(Duration.ofSeconds(15))
          .header("Authorization", "Bearer " + key)
          .header("User-Agent", "EliteHostStore/" + version);
    }

    private JsonObject send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> res = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Dividing by 100 accepts the whole 2xx range: 204 gives 2 and passes, while 301 gives 3
        // and 404 gives 4, and both are thrown.
        if (res.statusCode() / 100 != 2) {
            // The panel's "error" text, when the body has one, follows the status.
            String error = "";
            // A body that is not JSON or not an object, or that lacks "error", makes Gson throw a
            // RuntimeException, so the message is then only "HTTP 401".
            try {
                error = ": " + JsonParser.parseString(res.body()).getAsJsonObject().get("error").getAsString();
            } catch (RuntimeException ignored) {
            }
            throw new IOException("HTTP " + res.statusCode() + error);
        }
        // A 2xx body that is not a JSON object throws a RuntimeException here, not an IOException.
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }
}
