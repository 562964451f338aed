/*
 * Carries a prepared multipart entity for uploadDnaData; because isMultipart is true and
 * isTextBody stays false, HttpAgent streams the entity and copies its Content-Type header.
 */
package app.selberix;

import org.apache.http.entity.mime.MultipartEntity;

class DnaUploadBody extends HttpAgent.EmptyRequestBody {
    final HttpAgent apiClient;
    final MultipartEntity multipartEntity;

    DnaUploadBody(HttpAgent apiClient, MultipartEntity entity) {
        apiClient.super();
        this.apiClient = apiClient;
        this.multipartEntity = entity;
    }

    @Override
    public MultipartEntity getMultipartBody() {
        return multipartEntity;
    }

    @Override
    public boolean isMultipart() {
        return true;
    }
}
