// Stand-in for the preview adapter's surface-result callback (not served): a kind and the surface.
package e2;

public final class SurfaceCallback {
    public final int kind;
    public final Object target;

    public SurfaceCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
