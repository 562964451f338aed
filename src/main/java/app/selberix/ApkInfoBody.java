/*
 * Wraps key-value entries as a form-encoded text body for uploadApkInfo; HttpAgent writes the
 * string that buildQueryString makes from the entries.
 */
package app.selberix;

import java.util.List;

class ApkInfoBody extends HttpAgent.EmptyRequestBody {
    final HttpAgent apiClient;
    final List entries;

    ApkInfoBody(HttpAgent apiClient, List entries) {
        apiClient.super();
        this.apiClient = apiClient;
        this.entries = entries;
    }

    @Override
    public String getContent() {
        return apiClient.buildQueryString(entries);
    }

    @Override
    public boolean isTextBody() {
        return true;
    }
}
