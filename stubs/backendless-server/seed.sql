-- Stand-in data for the Backendless replacement server (BackendlessServer.java beside this file), run into
-- its H2 database when the data folder is new. It holds what the app needs to open and cannot create itself:
-- the Users table with the defaults of the custom user properties that the app reads without a null check,
-- and the one MemeMessage row that MainActivity reads at start (totalMeme above 30, version 7: no update dialog).
-- Every other table is made by the server from the first saved object.
CREATE TABLE "Users" (
    "objectId" VARCHAR_IGNORECASE PRIMARY KEY,
    "created" TIMESTAMP,
    "updated" TIMESTAMP,
    "ownerId" VARCHAR_IGNORECASE,
    "username" VARCHAR_IGNORECASE,
    "email" VARCHAR_IGNORECASE,
    "password" VARCHAR,
    "banned" INTEGER DEFAULT 0,
    "type" INTEGER DEFAULT 1,
    "allowPost" BOOLEAN DEFAULT FALSE,
    "profileUrl" VARCHAR_IGNORECASE DEFAULT 'null',
    "status" VARCHAR_IGNORECASE DEFAULT 'null'
);

CREATE TABLE "MemeMessage" (
    "objectId" VARCHAR_IGNORECASE PRIMARY KEY,
    "created" TIMESTAMP,
    "updated" TIMESTAMP,
    "ownerId" VARCHAR_IGNORECASE,
    "totalMeme" INTEGER,
    "totalTemplate" INTEGER,
    "message" VARCHAR_IGNORECASE,
    "popularTags" VARCHAR_IGNORECASE,
    "version" INTEGER
);

INSERT INTO "MemeMessage" ("objectId", "created", "totalMeme", "totalTemplate", "message", "popularTags", "version")
VALUES ('6A0E5C1D-3B7F-4E2A-9C84-1F5D2B7A9E30', CURRENT_TIMESTAMP, 31, 0, 'Welcome to Animeme', 'otaku,naruto,one piece,dragon ball,pokemon', 7);
