/*
 * Wraps the install log fields as a form-encoded text body for createInstallLog's POST; getContent
 * rebuilds the query string from the entries on each call.
 */
package app.selberix;

import java.util.List;

class InstallLogCreateBody extends HttpAgent.EmptyRequestBody {
    final HttpAgent apiClient;
    final List entries;

    InstallLogCreateBody(HttpAgent apiClient, List entries) {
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
