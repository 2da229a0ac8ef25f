// Stand-in for CameraX's async function interface (not served): maps a value to a future.
package a0;

public interface Mapper {
    Object map(Object value);
}
