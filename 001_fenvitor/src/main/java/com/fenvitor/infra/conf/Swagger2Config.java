/*
 * Publishes an OpenAPI bean carrying the API's title, version, description, terms and support
 * contact. It does so only when the dev or test profile is active, so other profiles register no
 * such descriptor.
 */
package com.fenvitor.infra.conf;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile({"dev", "test"})
@Configuration
public class Swagger2Config {

    @Bean
    public OpenAPI openAPI() {
        return new OpenAPI()
                .info(new Info()
                        .title("X-MAX-transporter服务API")
                        .version("1.0")
                        .description("X-MAX-transporter服务API")
                        .termsOfService("https://www.terms.example")
                        .contact(new Contact()
                                .name("API Support")
                                .email("support@mail.example")));
    }

}
