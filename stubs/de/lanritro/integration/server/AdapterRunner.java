// Stand-in for the integration server (the maker's, not to be had here): does the host's part for
// OsProcessAdapter once, from the command line. Usage: AdapterRunner request.xml, with -DName=value
// for each configuration parameter.
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.osprocess.OsProcessAdapter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.LoggerFactory;

public class AdapterRunner {
	public static void main(String[] args) throws Exception {
		// there is no licence server here, so the licence is always missing
		RequiresLicense license = OsProcessAdapter.class.getAnnotation(RequiresLicense.class);
		if (license != null && license.violationReaction() == Reaction.Log) {
			LoggerFactory.getLogger(AdapterRunner.class).warn("OsProcessAdapter runs without a licence");
		}
		OsProcessAdapter adapter = new OsProcessAdapter();
		Object bean = adapter.getConfigurationBean();
		for (Field field : bean.getClass().getDeclaredFields()) {
			AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
			String value = parameter == null ? null : System.getProperty(parameter.displayName());
			if (value != null) {
				field.setAccessible(true);
				field.set(bean, parameter.dataType() == AdapterParameterDataType.BOOLEAN ? Boolean.valueOf(value) : value);
			}
		}
		Status status = new Status();
		adapter.init(status, 1);
		X4Document request = X4DocumentFactory.createX4Document(Files.readString(Path.of(args[0])), "UTF-8", null);
		for (Method method : OsProcessAdapter.class.getMethods()) {
			AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
			if (operation != null && operation.name().equals("Execute")) {
				System.out.println(((X4Document) method.invoke(adapter, request)).getAsString());
			}
		}
		System.err.println("Status: " + status);
		adapter.cleanup();
	}
}
