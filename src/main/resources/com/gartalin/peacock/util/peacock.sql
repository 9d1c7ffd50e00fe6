-- Schema of <device root>/~peacock/peacock.db. The media database service writes it; the gallery
-- only reads it (StorageDatabase). The database version is SQLite's user_version.

-- Folders, named relative to the device root and ending in '/'; the root itself is ''.
CREATE TABLE dirs (
	_id INTEGER PRIMARY KEY,
	name TEXT NOT NULL
);

CREATE TABLE files (
	_id INTEGER PRIMARY KEY,
	dir_id INTEGER NOT NULL REFERENCES dirs(_id),
	name TEXT NOT NULL,
	type INTEGER NOT NULL,			-- 1 photo, 2 music, 3 video
	size INTEGER NOT NULL DEFAULT 0,	-- bytes
	captime INTEGER NOT NULL DEFAULT 0,
	mod_time INTEGER NOT NULL DEFAULT 0,	-- seconds since 1970
	major_color INTEGER NOT NULL DEFAULT 0,	-- index of the main colour, for sorting by colour
	mminfo BLOB,				-- the 108-byte record that MmInfo.fromByteArray reads
	year INTEGER NOT NULL DEFAULT 0,
	genre TEXT,
	thumb BLOB				-- the encoded thumbnail image
);
