package com.renrerel.skreen;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the Apache HTTP client taken whole from the test classpath: android-all holds
 * a few older org.apache.http classes of its own, which would break HTTPS. Every test runs with it,
 * so all share one sandbox, the only class loader that libskreenme can bind to.
 */
public class SkreenTestRunner extends RobolectricTestRunner {

	public SkreenTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration, so everything else stays as Robolectric sets it;
		// only this one package comes from the ordinary classpath.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.build();
	}
}
