// Stand-in for the integration server's API (the server is the maker's and not to be had here): declares that an adapter needs a licence, and what the host does without one.
package de.lanritro.integration.server.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresLicense {
	Reaction violationReaction();
}
