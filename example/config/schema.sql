-- status: W waiting, S selected by server, D done; collected is set by the collector.
CREATE TABLE IF NOT EXISTS messages (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	priority CHAR(1) DEFAULT 'N' NOT NULL,
	body VARCHAR(200),
	status CHAR(1) DEFAULT 'W' NOT NULL,
	server VARCHAR(100),
	done TIMESTAMP,
	collected TIMESTAMP
);
