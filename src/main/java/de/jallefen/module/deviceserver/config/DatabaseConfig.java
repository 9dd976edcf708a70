/*
 * Spring configuration class that only holds a logger and declares no beans.
 */
package de.jallefen.module.deviceserver.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DatabaseConfig {

    private Logger logger = LoggerFactory.getLogger(getClass());

}
