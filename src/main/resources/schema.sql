-- MariaDB schema for the tables the library's SQL names. Loaded into iTelBillingbilling by
-- scripts/servers.sh; every statement can run again.
CREATE TABLE IF NOT EXISTS vbSequence (
    sqTableName VARCHAR(64) NOT NULL PRIMARY KEY,
    sqNextID BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS vbClient (
    clAccountID BIGINT NOT NULL PRIMARY KEY,
    clBillingPassword VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS vbPin (
    pinNO VARCHAR(64) NOT NULL PRIMARY KEY,
    pinAccountID BIGINT NOT NULL,
    onlineStatus VARCHAR(32),
    note VARCHAR(255),
    pinLastPublishTime BIGINT DEFAULT 0,
    pinLastModificationTime BIGINT DEFAULT 0,
    KEY (pinAccountID)
);

CREATE TABLE IF NOT EXISTS vbCallerID (
    ciAccountID BIGINT NOT NULL,
    ciCallerIDCode VARCHAR(64) NOT NULL,
    PRIMARY KEY (ciAccountID, ciCallerIDCode)
);

CREATE TABLE IF NOT EXISTS vbPinIMEI (
    piID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    piIMEI VARCHAR(128) NOT NULL,
    piMSISDN VARCHAR(64),
    piRequestNumber VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS vbGroupChat (
    gcID BIGINT NOT NULL PRIMARY KEY,
    gcTopic VARCHAR(255),
    gcCreator VARCHAR(64),
    gcGroupType INT,
    gcImage VARCHAR(512),
    gcIsE2E INT DEFAULT 0,
    gcVersion BIGINT DEFAULT 0,
    gcCreationTime BIGINT,
    gcLastModificationTime BIGINT
);

CREATE TABLE IF NOT EXISTS vbGroupChatDetails (
    gcdID BIGINT NOT NULL PRIMARY KEY,
    gcdGroupID BIGINT NOT NULL,
    gcdMemberID BIGINT NOT NULL,
    gcdIsMemberActive INT DEFAULT 1,
    gcdIsAdmin INT DEFAULT 0,
    UNIQUE KEY (gcdGroupID, gcdMemberID),
    KEY (gcdMemberID)
);

CREATE TABLE IF NOT EXISTS vbGroupChatPendingNotification (
    gcpnID BIGINT NOT NULL PRIMARY KEY,
    gcpnGroupID VARCHAR(64),
    gcpnMember VARCHAR(64),
    gcpnTimestamp BIGINT,
    gcpnActionType INT,
    gcpnMembers TEXT,
    gcpnGroupName VARCHAR(255),
    gcpnActionPerformedBy VARCHAR(64),
    gcpnIsDeleted INT DEFAULT 0,
    KEY (gcpnMember)
);

CREATE TABLE IF NOT EXISTS vbRadiusConfiguration (
    configurationID BIGINT NOT NULL PRIMARY KEY,
    configurationValue VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS vbRegistrar (
    regIP VARCHAR(64) NOT NULL,
    regPort INT NOT NULL,
    PRIMARY KEY (regIP, regPort)
);
