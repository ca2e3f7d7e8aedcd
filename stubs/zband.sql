-- Stand-in schema of the ZBand database (Oracle in production) for PostgreSQL. It holds the
-- tables the asset manager's own SQL uses (zProgramHistorys, zPrograms, ZEMAILALERTS) and those
-- the ZBand client stand-in and the CMS stand-in keep their state in. Loading it again empties them.
DROP TABLE IF EXISTS zProgramHistorys, zPrograms, ZEMAILALERTS, zPitches, zQueues, zServices,
	zCatcherGroups, zRuleSteps, zRules;
DROP SEQUENCE IF EXISTS ZEMAILALERTS_ID_AUTO_INC;

-- titles of the CMS stand-in: Status below 4 while the title lives, 4 once deleted
CREATE TABLE zProgramHistorys (
	ProgramGUID varchar(64) PRIMARY KEY,
	FileId varchar(4000),
	ProgramVersion bigint,
	HashCode integer,
	Status integer,
	Provider varchar(256),
	AssetId varchar(256),
	Name varchar(1024)
);

CREATE TABLE zPrograms (
	GUID varchar(64) PRIMARY KEY,
	FileId varchar(4000),
	Name varchar(4000),
	ProviderName varchar(256),
	ProviderId varchar(256),
	PackageSize bigint,
	HashCode integer,
	Files text
);

CREATE SEQUENCE ZEMAILALERTS_ID_AUTO_INC;
CREATE TABLE ZEMAILALERTS (
	ID bigint PRIMARY KEY,
	RECEIVER varchar(4000),
	SUBJECT varchar(4000),
	MESSAGE text,
	MESSAGETIME bigint,
	IMPORTANCEFLAG char(1),
	ATTACHMENTLOCATION varchar(4000)
);

CREATE TABLE zCatcherGroups (
	ID varchar(64) PRIMARY KEY,
	Name varchar(256)
);

CREATE TABLE zServices (
	ID varchar(64) PRIMARY KEY,
	Name varchar(256)
);

-- Type is MCAST, Aspera or HTTP
CREATE TABLE zQueues (
	ID varchar(64) PRIMARY KEY,
	Name varchar(256),
	Type varchar(16),
	ServiceId varchar(64) REFERENCES zServices (ID)
);

CREATE TABLE zPitches (
	ID serial PRIMARY KEY,
	PackageId varchar(64),
	QueueId varchar(64),
	QueueType varchar(16),
	ScheduleBy varchar(32),
	StartTime bigint,
	NextTime bigint,
	OnHold boolean,
	Status varchar(32),
	CatcherGroups text,
	RuleIds text
);

-- Modified is the time of the rule's last change in ms
CREATE TABLE zRules (
	ID varchar(64) PRIMARY KEY,
	Name varchar(256),
	RuleOrder bigint,
	Active boolean,
	Auto boolean,
	Modified bigint
);

CREATE TABLE zRuleSteps (
	ID varchar(64) PRIMARY KEY,
	RuleId varchar(64) REFERENCES zRules (ID) ON DELETE CASCADE,
	StepOrder bigint,
	Operand1 varchar(4000),
	Operator varchar(64),
	Operand2 varchar(4000),
	Result varchar(16),
	Action varchar(4000)
);
