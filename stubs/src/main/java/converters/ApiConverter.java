// Stand-in for Play services' Api.ClientKey (client framework, not served): identifies an API's client; the stand-in framework keeps one client per API object and looks nothing up by key.
package converters;

public final class ApiConverter {
    public ApiConverter(int kind) {
    }
}
