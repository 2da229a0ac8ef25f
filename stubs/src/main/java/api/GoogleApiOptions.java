// Stand-in for Play services' GoogleApi.Settings (client framework, not served): nothing here is configurable; clients run on the main looper.
package api;

public final class GoogleApiOptions {
}
