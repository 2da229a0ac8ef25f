// Stand-in for CameraX's AsyncFunction interface (not served).
package i5;

public interface Converter {
    h4.Future apply(Object obj);
}
