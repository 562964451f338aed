/*
 * Wraps the device fields as a form-encoded text body for registerAccount, which sends it without
 * an Authorization header; getContent encodes the entries through buildQueryString.
 */
package app.selberix;

import java.util.List;

class DeviceRegistrationBody extends HttpAgent.EmptyRequestBody {
    final HttpAgent apiClient;
    final List entries;

    DeviceRegistrationBody(HttpAgent apiClient, List entries) {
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
