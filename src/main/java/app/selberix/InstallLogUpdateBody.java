/*
 * Wraps the installed flag as a form-encoded text body for updateInstallLog's PUT; HttpAgent
 * writes getContent's result only because isTextBody returns true.
 */
package app.selberix;

import java.util.List;

class InstallLogUpdateBody extends HttpAgent.EmptyRequestBody {
    final HttpAgent apiClient;
    final List entries;

    InstallLogUpdateBody(HttpAgent apiClient, List entries) {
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
