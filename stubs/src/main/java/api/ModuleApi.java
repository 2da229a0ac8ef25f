// Stand-in for Play services' OptionalModuleApi (client framework, not served): an API that needs optional modules.
package api;

import features.ModuleFeature;

public interface ModuleApi {
    ModuleFeature[] getFeatures();
}
