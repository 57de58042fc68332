// Stand-in for the Dropbox client2 SDK's Session: what DropboxAPI asks of a session.
package com.dropbox.client2.session;

public interface Session {
    enum AccessType { DROPBOX }

    boolean isLinked();
}
