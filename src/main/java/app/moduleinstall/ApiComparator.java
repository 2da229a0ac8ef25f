package app.moduleinstall;

import java.util.Comparator;

import features.ModuleFeature;

/**
 * Orders module features by name, then by version. Features that compare equal are the same
 * feature, which is how ModuleInstallRequest.fromApis drops duplicates.
 */
public final class ApiComparator implements Comparator<ModuleFeature> {
    public static final ApiComparator COMPARATOR = new ApiComparator();

    @Override
    public int compare(ModuleFeature a, ModuleFeature b) {
        int byName = a.name.compareTo(b.name);
        return byName != 0 ? byName : Long.compare(a.version, b.version);
    }
}
