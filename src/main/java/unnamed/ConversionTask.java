/*
 * Sends a map of string parameters as a form-encoded POST to a path under a base URL, then reports
 * success and the body to a callback on the main thread. execute() must be given at least one
 * callback; only the first is used.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.selnetia.publishersdk.interfaces.ResultCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * POSTs its params as a form to the SDK server and hands the answer to the callback.
 */
public class ConversionTask extends AsyncTask<ResultCallback, Void, Boolean> {

    private final String url;
    private final Map<String, String> params;
    private ResultCallback callback;
    private String responseBody;

    public ConversionTask(Context context, String path, Map<String, String> params) {
        // The sdk.url system property, when set, replaces the base; the tests point it at a local
        // server. The path is appended as it is, so the base needs a trailing slash.
        this.url = System.getProperty("sdk.url", "https://sdk.selnetia.example/") + path;
        this.params = params;
    }

    @Override
    protected Boolean doInBackground(ResultCallback... callbacks) {
        callback = callbacks[0];
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The body is read before the try closes the response. A non-2xx answer still yields
            // its body, but with false.
            responseBody = response.body().string();
            return response.isSuccessful();
        } catch (IOException e) {
            // On an IOException responseBody stays null, so the callback gets false and null.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success, responseBody);
    }
}
