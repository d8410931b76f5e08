package unnamed;

import java.io.IOException;

/** A base game or patch that does not fit; its message is shown as it is. */
public final class InstallException extends IOException {
    public InstallException(String message) {
        super(message);
    }
}
