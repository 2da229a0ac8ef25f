// Stand-in for the client settings a library getter is handed (not served); the getter ignores them.
package m;

public final class ClientSettings {
}
