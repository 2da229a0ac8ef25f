// Stand-in for datatransport's CCT backend (not served): read timeout and the JSON encoder config
// (a holder whose target is a q4.Config).
package q2;

import a6.ConfigHolder;

public final class TransportBackend {
    public final int readTimeout;
    public final ConfigHolder encoderConfig;

    public TransportBackend(int readTimeout, ConfigHolder encoderConfig) {
        this.readTimeout = readTimeout;
        this.encoderConfig = encoderConfig;
    }
}
