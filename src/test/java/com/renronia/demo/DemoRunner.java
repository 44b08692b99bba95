package com.renronia.demo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the boot-service demo as its own program: on the resource apk that pom.xml packages from
 * the demo's manifest, and on that manifest (this package's test_config.properties, which the
 * build writes), instead of the wallet's.
 */
public class DemoRunner extends RobolectricTestRunner {

    public DemoRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties demo = new Properties();
        try (InputStream in = DemoRunner.class.getResourceAsStream("test_config.properties")) {
            demo.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return demo;
    }
}
