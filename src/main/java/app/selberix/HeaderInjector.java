/*
 * Adds client identification headers to an HTTP connection through a request body that sends no
 * content of its own. configure copies the package name, the version code as a decimal string, the
 * version name and the OS release from clientInfo into four request headers.
 */
package app.selberix;

import java.net.HttpURLConnection;

class HeaderInjector extends HttpAgent.EmptyRequestBody {

    @Override
    public boolean needsConnectionSetup() { return true; }
    @Override
    public void configure(HttpURLConnection con) {
        con.setRequestProperty("X-CloudAV-Client-Package-Name",    clientInfo.getPackageName());
        con.setRequestProperty("X-CloudAV-Client-Version-Code", Integer.toString(clientInfo.getVersionCode()));
        con.setRequestProperty("X-CloudAV-Client-Version-Name",    clientInfo.getVersionName());
        con.setRequestProperty("X-CloudAV-Client-Android-Version",      clientInfo.getOsRelease());
    }
    private final ClientInfo clientInfo;
    HeaderInjector(HttpAgent agent, ClientInfo clientInfo) {
        // Inner-class construction: the agent passed in becomes the enclosing instance of the
        // EmptyRequestBody base.
        agent.super();
        this.clientInfo = clientInfo;
    }

}
