-- Stand-in: the media database (~peacock/peacock.db under the storage root) belongs to the device's media scanner; these are the two tables StorageDatabase reads, written from its queries.
-- dir: one row a folder; name ends with '/', as a file's path is the folder's name followed by the file's name.
CREATE TABLE dir (dirid INTEGER, name TEXT);
-- file: type 2 is music; title, artist and album are text in the encoding given by encoding (1 or 2: UTF-16LE, 3: UTF-8, other: GB2312); thumb is an image.
CREATE TABLE file (dirid INTEGER, name TEXT, type INTEGER, size INTEGER, thumb BLOB, title BLOB, artist BLOB, album BLOB, encoding INTEGER);
