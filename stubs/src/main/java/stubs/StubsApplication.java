package stubs;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.function.Function;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.*;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Stand-in for the outside servers of the service (001_fenvitor) and the library (002_transport): one
 * app serving the platform gateway, the farm manager, the transporter file server, the desktop client
 * and the release server, on server.port (18081) and again on stubs.xneo-port (18082, -1 = none).
 * Only the web auto-configurations are imported (and StubsEnvironment keeps other modules'
 * application.* out), so it behaves the same when another module's tests start it in-process.
 * Tokens are checked here: transporter paths want a farm JWT or login session (else {"code":11}),
 * platform paths an auth token (else {"code":401}).
 */
@SpringBootConfiguration
@ComponentScan
@ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, ServletWebServerFactoryAutoConfiguration.class,
        DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class,
        HttpMessageConvertersAutoConfiguration.class, JacksonAutoConfiguration.class})
public class StubsApplication implements WebMvcConfigurer {
    @Resource
    private Tokens tokens;

    public static void main(String[] args) {
        SpringApplication.run(StubsApplication.class, args);
    }

    @Bean
    WebServerFactoryCustomizer<TomcatServletWebServerFactory> xneoPort(@Value("${stubs.xneo-port}") int port) {
        return factory -> {
            if (port >= 0) {
                Connector connector = new Connector();
                connector.setPort(port);
                factory.addAdditionalTomcatConnectors(connector);
            }
        };
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(check(tokens::farmUser, "{\"code\":11,\"message\":\"invalid token\"}"))
                .addPathPatterns("/resource/**", "/result/**").excludePathPatterns("/result/file/presigned/**");
        registry.addInterceptor(check(tokens::user, "{\"code\":401,\"message\":\"invalid X-AUTH-TOKEN\"}"))
                .addPathPatterns("/xneo-console/**", "/renderhippo/**", "/rendermqu/**");
    }

    /** Lets the request through with its subject in the "subject" attribute, or answers refusal. */
    private static HandlerInterceptor check(Function<HttpServletRequest, String> subject, String refusal) {
        return new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
                    throws Exception {
                request.setAttribute("subject", subject.apply(request));
                if (request.getAttribute("subject") != null) {
                    return true;
                }
                response.setContentType("application/json");
                response.getWriter().write(refusal);
                return false;
            }
        };
    }
}
