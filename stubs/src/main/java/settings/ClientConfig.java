// Stand-in for Play services' ClientSettings (client framework, not served): the module install client needs no account or scopes, so it holds nothing.
package settings;

public final class ClientConfig {
}
