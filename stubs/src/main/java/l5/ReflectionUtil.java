// Stand-in for the static field of Gson's ReflectionHelper that the constructor's
// IllegalAccessException branch reads (private in the served jar); describe is the real
// ReflectionHelper.constructorToString.
package l5;

import y3.ReflectionLogger;

public final class ReflectionUtil {
    public static final ReflectionLogger logger = new ReflectionLogger();

    private ReflectionUtil() {
    }
}
