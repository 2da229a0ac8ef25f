// Stand-in for Play services' Api.ApiOptions (client framework, not served): the module install API takes no options.
package api;

public final class GoogleApiClientBuilder {
}
