// Stand-in for Play services' module install feature list (client framework, not served).
package binder;

import features.ModuleFeature;

public final class ModuleInstallFeatures {
    public static final ModuleFeature availabilityFeature = new ModuleFeature("module_install_availability", 1);
    public static final ModuleFeature[] allFeatures = {availabilityFeature};

    private ModuleInstallFeatures() {
    }
}
