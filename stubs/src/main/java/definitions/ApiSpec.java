// Stand-in for Play services' Api (client framework, not served): an API's name, the builder of its client and its client key.
package definitions;

import clients.ApiResolver;
import converters.ApiConverter;

public final class ApiSpec {
    public final String name;
    public final ApiResolver resolver;
    public final ApiConverter key;

    public ApiSpec(String name, ApiResolver resolver, ApiConverter key) {
        this.name = name;
        this.resolver = resolver;
        this.key = key;
    }
}
