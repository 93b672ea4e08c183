package stubs;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Settings of the stand-in app (only when StubsApplication is the app being started): its defaults,
 * and spring.config.name=stubs so that an application.yml of the module whose tests start it is not
 * read. Override any of them with --name=value or stubs.properties.
 */
public class StubsEnvironment implements EnvironmentPostProcessor, Ordered {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        if (!application.getAllSources().contains(StubsApplication.class)) {
            return;
        }
        environment.getPropertySources().addLast(new MapPropertySource("stubs.defaults", Map.of(
                "spring.config.name", "stubs",
                "server.port", "18081",
                "stubs.xneo-port", "18082",
                "stubs.storage", "./stub-storage",
                "stubs.release-dir", "./stub-release",
                "stubs.secret", "fenvitor-stand-in",
                "stubs.farm-id", "1",
                "stubs.ssh-port", "10026")));
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
