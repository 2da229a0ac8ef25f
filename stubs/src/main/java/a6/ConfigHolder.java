// Stand-in for a library holder class (not served): a kind and a target; as the surface producer's
// callback it holds the surface request, as the encoder config it holds the JSON encoder settings.
package a6;

import io.flutter.view.TextureRegistry;

public final class ConfigHolder implements TextureRegistry.SurfaceProducer.Callback {
    public final int kind;
    public final Object target;

    public ConfigHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
