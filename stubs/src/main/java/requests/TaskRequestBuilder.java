// Stand-in for Play services' TaskApiCall.Builder (client framework, not served). The stand-in framework acts only on the call: features (checked against the Play services app's), methodKey (telemetry) and autoResolve (resolution UI) have nothing to act on here.
package requests;

import features.ModuleFeature;

public final class TaskRequestBuilder {
    public ModuleFeature[] features;
    public int methodKey;
    public boolean autoResolve = true;
    public RemoteCall call;

    public TaskRequest build() {
        return new TaskRequest(call);
    }
}
