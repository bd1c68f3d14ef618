-- Stand-in for the Gercon client table of InterSystems Caché (Caché can't be had here); the
-- CacheDriver stand-in reads it from the MariaDB database named after the namespace.
CREATE TABLE IF NOT EXISTS CCliente (
	conta VARCHAR(16) PRIMARY KEY, versaoCSW2 VARCHAR(64), versaoUtilitarios VARCHAR(64));
