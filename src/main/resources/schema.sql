-- Tables read by catalog/SensorFieldMapConfigs.xml (MariaDB).
CREATE TABLE application (
    app_id INT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    risk_index INT,
    productivity_index INT,
    tag_name VARCHAR(255)
);

CREATE TABLE application_category (
    app_id INT NOT NULL,
    category_name VARCHAR(255) NOT NULL
);

CREATE TABLE file_type_category (
    category_bit BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL
);

CREATE TABLE firewall_policy_rule (
    policy_uuid CHAR(36) NOT NULL,
    rule_id BIGINT NOT NULL,
    name VARCHAR(255) NOT NULL,
    PRIMARY KEY (policy_uuid, rule_id)
);

CREATE TABLE users (
    user_id BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL
);

CREATE TABLE ids_event_message (
    gid INT NOT NULL,
    sid INT NOT NULL,
    message VARCHAR(1024) NOT NULL,
    PRIMARY KEY (gid, sid)
);

-- Login sessions read by SensorSessionsTableHandler: id = the CGISESSID cookie, a_session = the session dump.
CREATE TABLE sessions (
    id VARCHAR(64) PRIMARY KEY,
    a_session TEXT NOT NULL
);
