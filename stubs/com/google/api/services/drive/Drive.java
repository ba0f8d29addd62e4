// Stand-in for com.google.api.services.drive.Drive (google-api-services-drive, not served here).
package com.google.api.services.drive;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.UUID;

/**
 * A small working Drive over a folder on this machine (system property {@value #DIR_PROPERTY}, default
 * "torchplus-drive" under java.io.tmpdir) that stands for the account's appDataFolder. Each file is kept as
 * "ID.content" (its bytes; none for folders) beside "ID.properties" (its metadata). Nothing is ever trashed here,
 * so "trashed = false", the only query used, matches every file.
 */
public class Drive {
    /** System property naming the folder that stands for the appDataFolder. */
    public static final String DIR_PROPERTY = "torchplus.drive.dir";

    private static final String CONTENT_SUFFIX = ".content";
    private static final String METADATA_SUFFIX = ".properties";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private Drive() {
    }

    public Files files() {
        return new Files();
    }

    public static final class Builder {
        /**
         * The transport, JSON factory and request initializer are ignored. The real Drive client
         * sends HTTP requests with them, but this stub sends none and uses no credential.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            return new Drive();
        }
    }

    public class Files {
        public List list() {
            return new List();
        }

        public Create create(File content) {
            return new Create(content, null);
        }

        public Create create(File content, AbstractInputStreamContent mediaContent) {
            return new Create(content, mediaContent);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public class List {
            /**
             * The query, the fields and the spaces are all ignored, so every file in the folder is
             * listed with every field. In the real Drive, setSpaces limits the listing to the
             * given spaces, such as the appDataFolder.
             */
            public List setQ(String q) {
                return this;
            }

            public List setFields(String fields) {
                return this;
            }

            public List setSpaces(String spaces) {
                return this;
            }

            /** Every file comes in the first page, so no page token is ever handed out to pass back. */
            public List setPageToken(String pageToken) {
                return this;
            }

            /** Every file in the folder, ordered by name; an absent folder holds none. */
            public FileList execute() throws IOException {
                java.util.List<File> files = new ArrayList<>();
                java.io.File[] entries = folder().listFiles((dir, fileName) -> fileName.endsWith(METADATA_SUFFIX));
                if (entries != null) {
                    for (java.io.File entry : entries) {
                        String id = entry.getName().substring(0, entry.getName().length() - METADATA_SUFFIX.length());
                        files.add(readMetadata(id));
                    }
                }
                Collections.sort(files, Comparator.comparing(File::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder())));
                return new FileList().setFiles(files);
            }
        }

        public class Create {
            private final File content;
            private final AbstractInputStreamContent mediaContent;

            Create(File content, AbstractInputStreamContent mediaContent) {
                this.content = content;
                this.mediaContent = mediaContent;
            }

            public Create setFields(String fields) {
                return this;
            }

            /**
             * Copies the media (for a FileContent, its file) into the folder and keeps the name,
             * the mime type (the metadata's, else the media's type), the parents and the time.
             */
            public File execute() throws IOException {
                java.io.File folder = folder();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Cannot create the Drive folder " + folder);
                }
                String id = UUID.randomUUID().toString();
                if (mediaContent != null) {
                    try (InputStream in = mediaContent.getInputStream()) {
                        java.nio.file.Files.copy(in, contentFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                String mimeType = content.getMimeType();
                if (mimeType == null) {
                    mimeType = mediaContent != null && mediaContent.getType() != null ? mediaContent.getType() : DEFAULT_MIME_TYPE;
                }
                Properties metadata = new Properties();
                metadata.setProperty("name", content.getName() != null ? content.getName() : "Untitled");
                metadata.setProperty("mimeType", mimeType);
                if (content.getParents() != null) {
                    metadata.setProperty("parents", String.join("\n", content.getParents()));
                }
                // The modified time is always the time of the create call. Any modifiedTime set on
                // the metadata is dropped, whereas the real Drive keeps a modifiedTime given at
                // create.
                metadata.setProperty("modifiedTime", Long.toString(System.currentTimeMillis()));
                try (OutputStream out = new FileOutputStream(metadataFile(id))) {
                    metadata.store(out, "Drive stand-in metadata");
                }
                return readMetadata(id);
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                java.io.File metadataFile = metadataFile(fileId);
                if (!metadataFile.isFile()) {
                    // An unknown id throws FileNotFoundException here. The real client throws
                    // GoogleJsonResponseException with HTTP status 404.
                    throw new FileNotFoundException("File not found: " + fileId);
                }
                contentFile(fileId).delete();
                if (!metadataFile.delete()) {
                    throw new IOException("Cannot delete " + fileId);
                }
                return null;
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            /** Copies the file's bytes into the stream, which is left open. */
            public void executeMediaAndDownloadTo(OutputStream outputStream) throws IOException {
                java.io.File contentFile = contentFile(fileId);
                if (!metadataFile(fileId).isFile() || !contentFile.isFile()) {
                    // A missing file throws FileNotFoundException here, where the real client
                    // throws GoogleJsonResponseException with status 404. A folder has no content
                    // file, so it fails the same way.
                    throw new FileNotFoundException("No content for file: " + fileId);
                }
                org.apache.commons.io.FileUtils.copyFile(contentFile, outputStream);
                outputStream.flush();
            }
        }
    }

    private static java.io.File folder() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            return new java.io.File(System.getProperty("java.io.tmpdir"), "torchplus-drive");
        }
        return new java.io.File(dir);
    }

    private static java.io.File contentFile(String id) {
        return new java.io.File(folder(), id + CONTENT_SUFFIX);
    }

    private static java.io.File metadataFile(String id) {
        return new java.io.File(folder(), id + METADATA_SUFFIX);
    }

    private static File readMetadata(String id) throws IOException {
        Properties metadata = new Properties();
        try (InputStream in = new FileInputStream(metadataFile(id))) {
            metadata.load(in);
        }
        String parents = metadata.getProperty("parents");
        return new File()
                .setId(id)
                .setName(metadata.getProperty("name"))
                .setMimeType(metadata.getProperty("mimeType"))
                .setParents(parents == null ? null : Arrays.asList(parents.split("\n")))
                .setModifiedTime(new DateTime(Long.parseLong(metadata.getProperty("modifiedTime", "0"))));
    }
}
