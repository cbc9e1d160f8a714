package ibox.pro.sdk.external;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * The Robolectric sandbox reads a class from android-all before the classpath, and android-all holds
 * org.apache.http classes of its own (params, conn.scheme, conn.ssl), so the controller's
 * httpclient 4.5 would run on a mix of both (https then fails: android's SSLSocketFactory is no
 * SchemeSocketFactory). Leaving org.apache.http to the classpath, where httpcomponents comes
 * before android-all (see pom.xml), runs httpclient with its own classes only. Registered in
 * META-INF/services.
 */
public class HttpClientSandboxConfigurer extends AndroidConfigurer {
    public HttpClientSandboxConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
