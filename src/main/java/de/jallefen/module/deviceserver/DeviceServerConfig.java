/*
 * Spring configuration for the device server module. It pulls in beans from an XML application
 * context and from the database and TCP acceptor configurations. It scans the security, service,
 * converter, event, encryption and handler packages for components, and registers JPA entities and
 * repositories from the persistence package. It also enables @Async methods, binds the serial
 * service-mode properties and exposes one localizer bean.
 */
package de.jallefen.module.deviceserver;

import de.jallefen.app.i18n.FLocalizer;
import de.jallefen.module.deviceserver.config.DatabaseConfig;
import de.jallefen.module.deviceserver.config.TcpAcceptorConfig;
import de.jallefen.module.deviceserver.config.external.ServiceModeSerialProperties;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
@ImportResource("classpath:spring/application-context.xml")
@Import(
    {
        // Imported configuration classes are processed together with this one, so their beans live
        // in the same application context.
        DatabaseConfig.class,
        TcpAcceptorConfig.class
    }
)
@ComponentScan(
    basePackages = {
        "de.jallefen.module.deviceserver.security",
        "de.jallefen.module.deviceserver.service",
        "de.jallefen.module.deviceserver.converter",
        "de.jallefen.module.deviceserver.event",
        "de.jallefen.module.deviceserver.server.encryption",
        "de.jallefen.module.deviceserver.handler"
    })
@EntityScan(
    basePackages = "de.jallefen.module.deviceserver.persistence"
)
@EnableJpaRepositories(
    basePackages = "de.jallefen.module.deviceserver.persistence"
)
@EnableConfigurationProperties({
    // Registers this properties class as a bean bound from the environment, so other components
    // can inject it.
    ServiceModeSerialProperties.class
})
public class DeviceServerConfig
{

	// The explicit bean name lets injection points select this localizer by qualifier.
	@Bean(name = "deviceServerLocalizer")
	public FLocalizer deviceServerLocalizer()
	{
		return new FLocalizer("l10n.deviceserver");
	}
}
