/*
 * Checks whether optional modules are available. It validates the requested APIs, merges their
 * features into a deduplicated ModuleInstallRequest, and answers at once when no features remain.
 * Otherwise it builds a task request around the availability feature and a callback that holds the
 * request, and runs that request through the base API.
 */
package app.moduleinstall;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import api.BaseApi;
import api.GoogleApiClientBuilder;
import api.GoogleApiOptions;
import api.ModuleApi;

import definitions.ApiSpec;

import clients.ApiResolver;

import converters.ApiConverter;

import callbacks.ModuleRequestCallback;

import requests.TaskRequestBuilder;

import features.ModuleFeature;

import binder.ModuleInstallFeatures;

import modules.ModuleAvailabilityRequest;

import internal.Checks;

import java.util.Arrays;

import support.TaskUtils;

public final class ModuleInstallClient extends BaseApi {
    public static final ApiSpec API = new ApiSpec("ModuleInstall.API", new ApiResolver(3), new ApiConverter(2));

    public ModuleInstallClient(Context context, ApiSpec apiSpec, GoogleApiClientBuilder clientBuilder, GoogleApiOptions googleApiOptions) {
        super(context, apiSpec, clientBuilder, googleApiOptions);
    }

    /**
     * An empty argument list fails the first check, and a null element fails the check inside the
     * loop.
     */
    public final Task checkModuleAvailability(ModuleApi... moduleApis) {
        int length = moduleApis.length;
        Checks.checkArgument("Please provide at least one OptionalModuleApi.", length > 0);
        for (int i = 0; i < length; i++) {
            Checks.checkNotNull(moduleApis[i], "Requested API must not be null.");
        }
        // The features are merged with refreshRequired set to false.
        ModuleInstallRequest request = ModuleInstallRequest.fromApis(Arrays.asList(moduleApis), false);
        // If the APIs supply no features, an already-completed task is returned and the service is
        // never contacted.
        if (request.apis.isEmpty()) {
            return TaskUtils.completedTask(new ModuleAvailabilityRequest(0, true));
        }
        TaskRequestBuilder builder = new TaskRequestBuilder();
        builder.features = new ModuleFeature[]{ModuleInstallFeatures.availabilityFeature};
        builder.methodKey = 27301;
        // Automatic resolution is turned off for this call.
        builder.autoResolve = false;
        builder.call = new ModuleRequestCallback(this, request);
        return runTask(0, builder.build());
    }
}
