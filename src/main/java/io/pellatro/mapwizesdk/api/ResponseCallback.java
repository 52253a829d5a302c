package io.pellatro.mapwizesdk.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * Turns an HTTP response into an ApiCallback result: a 2xx body is parsed and handed to
 * onSuccess; a body that does not parse, any other status and any I/O error go to onFailure.
 */
class ResponseCallback<T> implements Callback {

    interface BodyParser<T> {
        T parse(String body) throws JSONException;
    }

    private final ApiCallback<T> callback;
    private final BodyParser<T> parser;

    ResponseCallback(ApiCallback<T> callback, BodyParser<T> parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        T result;
        try (ResponseBody body = response.body()) {
            String text = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                callback.onFailure(new PellatroApiError(response.code(), text.isEmpty() ? response.message() : text));
                return;
            }
            result = parser.parse(text);
        } catch (JSONException | IOException e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(result);
    }
}
