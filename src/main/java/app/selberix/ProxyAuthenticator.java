/*
 * Supplies proxy credentials when the platform asks for them; setProxy installs it as the default
 * Authenticator, and each call reads the current user and password from HttpAgent.
 */
package app.selberix;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {
    final HttpAgent apiClient;

    ProxyAuthenticator(HttpAgent apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        char[] password = apiClient.proxyPassword.toCharArray();
        return new PasswordAuthentication(apiClient.proxyUser, password);
    }
}
