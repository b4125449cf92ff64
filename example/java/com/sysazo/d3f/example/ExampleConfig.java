/*
 * Builds the Spring context the example daemon reads. It loads db.properties and
 * example.properties from the configPath directory, makes a DriverManagerDataSource from the db.*
 * settings, and runs configPath/schema.sql against it through an initializer. A transaction
 * manager and a MessageRepository share that same DataSource. ExampleDaemon.main fetches the
 * repository, the transaction manager and the task executor from the context by type, so each must
 * stay the only bean of its type.
 */
package com.sysazo.d3f.example;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The example's Spring config: the settings in configPath, the H2 database with its table, and the
 * beans the daemon is initialized with.
 */
@Configuration
@PropertySource({ "file:${configPath}/db.properties", "file:${configPath}/example.properties" })
public class ExampleConfig {

	@Bean
	public ExampleDaemon daemon() {
		return new ExampleDaemon();
	}

	@Bean
	public DataSource dataSource(@Value("${db.driver}") String driver, @Value("${db.url}") String url,
			@Value("${db.user}") String user, @Value("${db.password}") String password) {
		// A DriverManagerDataSource opens a new connection on each request and keeps no pool.
		DriverManagerDataSource dataSource = new DriverManagerDataSource(url, user, password);
		dataSource.setDriverClassName(driver);
		return dataSource;
	}

	/** Makes the table when it is absent. */
	@Bean
	public DataSourceInitializer schema(DataSource dataSource, @Value("${configPath}") String configPath) {
		DataSourceInitializer initializer = new DataSourceInitializer();
		initializer.setDataSource(dataSource);
		initializer.setDatabasePopulator(new ResourceDatabasePopulator(new FileSystemResource(configPath + "/schema.sql")));
		return initializer;
	}

	@Bean
	public DataSourceTransactionManager transactionManager(DataSource dataSource) {
		return new DataSourceTransactionManager(dataSource);
	}

	@Bean
	public MessageRepository repository(DataSource dataSource) {
		return new MessageRepository(dataSource);
	}

	@Bean
	public ThreadPoolTaskExecutor taskExecutor(@Value("${executor.threads}") int threads) {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// Core and max are set equal, so the pool holds a fixed number of threads: with
		// executor.threads at 4, at most 4 tasks run at once and later ones wait in the executor's
		// queue.
		executor.setCorePoolSize(threads);
		executor.setMaxPoolSize(threads);
		return executor;
	}
}
