// Stand-in for the integration server's API (the server is the maker's and not to be had here): describes an adapter to the host.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterDescription {
	String displayName();
	String category();
	String description();
	Class<?> configurationBeanClass();
	String version();
}
