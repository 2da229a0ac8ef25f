// Stand-in for the type of Gson's private static reflection helper field (not reachable in the
// served jar): the IllegalAccessException branch only reads it.
package y3;

public final class ReflectionLogger {
}
