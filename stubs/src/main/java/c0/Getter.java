// Stand-in for a library getter interface that is handed client settings (not served).
package c0;

import m.ClientSettings;

public interface Getter {
    Object get(ClientSettings clientSettings);
}
