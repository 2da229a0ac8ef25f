/*
 * Tests ModuleInstallClient.checkModuleAvailability against a service bound through Robolectric
 * and checks its argument validation. The first case binds a ModuleInstallService to the install
 * intent and checks both the request the service received and the answer it returned. The second
 * case shows that empty feature sets are answered locally, without binding any service.
 */
package app.moduleinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.GoogleApiClientBuilder;
import api.GoogleApiOptions;
import api.ModuleApi;
import features.ModuleFeature;
import modules.ModuleAvailabilityRequest;
import modules.ModuleInstallService;

@RunWith(RobolectricTestRunner.class)
public class ModuleInstallClientTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a ModuleApi as a lambda that returns the given features.
     */
    private static ModuleApi api(ModuleFeature... features) {
        return () -> features;
    }

    private ModuleInstallClient client() {
        return new ModuleInstallClient(app, ModuleInstallClient.API, new GoogleApiClientBuilder(), new GoogleApiOptions());
    }

    @Test
    public void checksAvailabilityWithTheService() {
        ModuleFeature ocr = new ModuleFeature("ocr", 2);
        ModuleFeature barcode = new ModuleFeature("barcode", 1);
        ModuleInstallService service = new ModuleInstallService(ocr, barcode);
        Intent bind = new Intent("com.google.android.gms.chimera.container.moduleinstall.ModuleInstallService.START")
                .setPackage("com.google.android.gms");
        // Robolectric routes a bindService call for this intent to the in-process service, so no
        // real system service is needed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.google.android.gms", "ModuleInstallService"), service);

        ModuleFeature newerOcr = new ModuleFeature("ocr", 3);
        // The service was given ocr at version 2, but version 3 is requested here together with
        // barcode from both APIs.
        Task task = client().checkModuleAvailability(api(newerOcr, barcode), api(barcode));
        // Binding and the service callback are delivered on the main looper, so the task only
        // completes after it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        ModuleAvailabilityRequest answer = (ModuleAvailabilityRequest) task.getResult();
        assertFalse(answer.modulesAvailable);
        assertEquals(1, answer.availabilityStatus);
        // The request the service received is deduplicated and ordered by name: barcode once, then
        // the newer ocr.
        assertEquals(List.of(barcode, newerOcr), service.lastRequest.apis);
    }

    @Test
    public void rejectsMissingApisAndAnswersEmptyFeaturesWithoutTheService() {
        ModuleInstallClient client = client();
        assertEquals("Please provide at least one OptionalModuleApi.",
                assertThrows(IllegalArgumentException.class, client::checkModuleAvailability).getMessage());
        assertEquals("Requested API must not be null.",
                assertThrows(NullPointerException.class, () -> client.checkModuleAvailability(api(), null)).getMessage());

        // When every API has no features the task completes at once as available with status 0,
        // and no service connection is made.
        Task task = client.checkModuleAvailability(api(), api());
        ModuleAvailabilityRequest answer = (ModuleAvailabilityRequest) task.getResult();
        assertTrue(answer.modulesAvailable);
        assertEquals(0, answer.availabilityStatus);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
