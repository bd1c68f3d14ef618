-- Stand-in for the Kayako helpdesk database (Kayako can't be had here). KayakoManager in
-- stubs/java reads and writes these tables; IntegracaoKayakoRedmine uses swcustomfieldvalues directly.
CREATE TABLE IF NOT EXISTS swdepartments (departmentid INT PRIMARY KEY, title VARCHAR(255) NOT NULL);
CREATE TABLE IF NOT EXISTS swstaff (staffid INT PRIMARY KEY, email VARCHAR(255) NOT NULL);
CREATE TABLE IF NOT EXISTS swticketpriorities (priorityid INT PRIMARY KEY, title VARCHAR(255) NOT NULL);
CREATE TABLE IF NOT EXISTS swtickets (
	ticketid INT PRIMARY KEY, departmentid INT, ticketstatusid INT, tickettypeid INT, priorityid INT,
	subject VARCHAR(255), dateline BIGINT, userorganization VARCHAR(255), ownerstaffid INT);
CREATE TABLE IF NOT EXISTS swticketposts (
	ticketpostid INT AUTO_INCREMENT PRIMARY KEY, ticketid INT NOT NULL, subject VARCHAR(255),
	contents TEXT, staffid INT, isprivate TINYINT(1) DEFAULT 0);
CREATE TABLE IF NOT EXISTS swticketnotes (
	ticketnoteid INT AUTO_INCREMENT PRIMARY KEY, ticketid INT NOT NULL, notetype VARCHAR(32), contents TEXT);
CREATE TABLE IF NOT EXISTS swattachments (
	attachmentid INT AUTO_INCREMENT PRIMARY KEY, ticketid INT NOT NULL, filename VARCHAR(255),
	filetype VARCHAR(255), contents LONGBLOB);
CREATE TABLE IF NOT EXISTS swcustomfields (
	customfieldid INT PRIMARY KEY, customfieldgroupid INT NOT NULL, title VARCHAR(255));
CREATE TABLE IF NOT EXISTS swcustomfieldvalues (
	customfieldvalueid INT AUTO_INCREMENT PRIMARY KEY, typeid INT NOT NULL, customfieldid INT NOT NULL,
	fieldvalue TEXT);
